/*
 * Stand-in for the phone's print sheet (Robolectric's PrintManager has no print service behind it):
 * a shadow of PrintManager that takes each print request as the sheet does, keeps the last one's
 * job name and attributes (paper, orientation) and says on standard output that the sheet opened.
 */
package stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class PrintSheet {
    public static volatile String name;
    public static volatile PrintAttributes attributes;

    @Implementation
    protected PrintJob print(String jobName, PrintDocumentAdapter document, PrintAttributes attrs) {
        name = jobName;
        attributes = attrs;
        PrintAttributes.MediaSize m = attrs == null ? null : attrs.getMediaSize();
        System.out.println("print sheet: " + jobName + (m == null ? "" : ", " + m.getId() + (m.isPortrait() ? " portrait" : " landscape")));
        return null;
    }
}
