package au.com.lanbelix.invoices

import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.LogSeverity
import com.google.ai.edge.litertlm.Message
import com.google.ai.edge.litertlm.MessageCallback
import com.google.ai.edge.litertlm.SamplerConfig

/**
 * On-device AI backed by Google LiteRT-LM (the com.google.ai.edge.litertlm
 * Kotlin wrapper). Every method is a thin wrapper; streaming results are
 * delivered to a [Listener].
 *
 * Engine lifecycle: load() builds one shared [Engine] (the expensive model load) and
 * keeps it warm. Conversations are light: a fresh one is built per ask() from the
 * chat history, and the previous one is closed at the next ask() or on unload().
 */
object OnDeviceAi {

    interface Listener {
        fun onChunk(text: String)
        fun onDone(full: String)
        fun onError(message: String)
    }

    private var engine: Engine? = null
    private var current: Conversation? = null
    private var loadedPath: String? = null

    @Synchronized
    @JvmStatic
    fun isLoaded(): Boolean = engine != null

    /**
     * Load the model into a shared [Engine] and keep it warm, trying the GPU backend
     * first and then the CPU. Returns the name of the backend that initialized, or
     * "ready" if this path is already loaded. Throws RuntimeException with a
     * phone-friendly message on failure.
     */
    @Synchronized
    @JvmStatic
    fun load(modelPath: String, cacheDir: String): String {
        // A different path unloads the old engine first, so only one engine is ever held.
        if (engine != null && loadedPath == modelPath) return "ready"
        unload()
        try { Engine.setNativeMinLogSeverity(LogSeverity.ERROR) } catch (_: Throwable) {}
        var lastErr: Throwable? = null
        // GPU is tried first and CPU is the fallback. The first backend to initialize wins, and
        // lastErr ends up holding the last failure for the message.
        for (backend in listOf(Backend.GPU(), Backend.CPU())) {
            try {
                val config = EngineConfig(
                    modelPath = modelPath,
                    backend = backend,
                    cacheDir = cacheDir
                )
                val e = Engine(config)
                e.initialize()
                // The engine is stored only after initialize() succeeds, so isLoaded() never
                // reports a half-built engine.
                engine = e
                loadedPath = modelPath
                return backend.name
            } catch (t: Throwable) {
                lastErr = t
            }
        }
        throw RuntimeException("The AI couldn't start on this phone: ${lastErr?.message ?: "unknown error"}")
    }

    @Synchronized
    @JvmStatic
    fun unload() {
        // The conversation is closed before the engine that created it.
        try { current?.close() } catch (_: Throwable) {}
        current = null
        try { engine?.close() } catch (_: Throwable) {}
        engine = null
        loadedPath = null
    }

    /**
     * Stream one conversation turn. history is an alternating list, oldest
     * first (user, model, user, model, ...); pass all but the latest user turn here
     * and put the latest user text in [text]. [system] rides as the system message.
     */
    @JvmStatic
    fun ask(
        system: String,
        history: List<String>,
        text: String,
        temperature: Double,
        listener: Listener
    ) {
        // The lock covers only reading the engine and closing the previous conversation. Building
        // and streaming the new one run outside it, so a long reply never blocks load(), unload()
        // or isLoaded(). The return inside run exits ask() itself.
        val e = synchronized(this) {
            val loaded = engine ?: run { listener.onError("The AI isn't loaded yet"); return }
            try { current?.close() } catch (_: Throwable) {}
            loaded
        }
        // Even indexes become user turns and odd ones model turns, e.g. ["hi", "hello", "thanks"]
        // maps to user, model, user.
        val initialHistory: List<Message> = history.mapIndexed { i, m ->
            if (i % 2 == 0) Message.user(m) else Message.model(m)
        }
        val conv = try {
            e.createConversation(
                ConversationConfig(
                    systemInstruction = Contents.of(system),
                    initialMessages = initialHistory,
                    samplerConfig = SamplerConfig(
                        topK = 40,
                        topP = 0.95,
                        temperature = temperature
                    )
                )
            )
        } catch (t: Throwable) {
            listener.onError(t.message ?: "Couldn't start the conversation")
            return
        }
        // Recorded so stop(), the next ask() and unload() can reach it.
        synchronized(this) { current = conv }

        val full = StringBuilder()
        try {
            conv.sendMessageAsync(Message.user(text), object : MessageCallback {
                override fun onMessage(message: Message) {
                    val chunk = message.toString()
                    // Empty chunks are skipped. full collects the rest so onDone receives the
                    // whole reply.
                    if (chunk.isNotEmpty()) {
                        full.append(chunk)
                        listener.onChunk(chunk)
                    }
                }
                override fun onDone() {
                    listener.onDone(full.toString())
                }
                override fun onError(throwable: Throwable) {
                    listener.onError(throwable.message ?: "The AI stopped")
                }
            })
        } catch (t: Throwable) {
            listener.onError(t.message ?: "The AI stopped")
        }
    }

    @JvmStatic
    fun stop() {
        try { current?.cancelProcess() } catch (_: Throwable) {}
    }
}
