/*
 * Puts the phone's storage and contacts stand-ins in place (Robolectric's registration of a content
 * provider for an authority): PhoneFolders (documents tree) and PhoneMedia (MediaStore) over one
 * folder on disk, the phone's shared storage, and an empty PhoneContacts. Robolectric forgets
 * them after each test, so tests call install in @Before; the console calls it once.
 */
package stubs;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.android.controller.ContentProviderController;

public final class Phone {
    private Phone() {}

    public static void install(File storage) {
        storage.mkdirs();
        // A documents provider must be exported, grant uri permissions and be guarded by MANAGE_DOCUMENTS.
        ProviderInfo docs = new ProviderInfo();
        docs.authority = PhoneFolders.AUTHORITY; docs.exported = true; docs.grantUriPermissions = true;
        docs.readPermission = docs.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        ContentProviderController.of(new PhoneFolders(storage)).create(docs);
        ContentProviderController.of(new PhoneMedia(storage)).create(MediaStore.AUTHORITY);
        ContentProviderController.of(new PhoneContacts()).create(ContactsContract.AUTHORITY);
    }
}
