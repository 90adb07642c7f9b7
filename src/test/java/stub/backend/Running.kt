package stub.backend

/**
 * The backend replacement that tests talk to: one per Robolectric sandbox, on a free port. The
 * app is pointed at it through the backend.url setting, read when the app first builds a URL
 * (TestApp touches this first).
 */
object Running {
    val backend: Backend by lazy {
        Backend(0).start().also { System.setProperty("backend.url", it.url) }
    }
}
