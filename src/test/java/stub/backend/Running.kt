package stub.backend

/** The backend replacement that tests talk to: one per test JVM, on -Dbackend.port. */
object Running {
    val backend: Backend by lazy { Backend(System.getProperty("backend.port", "18080").toInt()).start() }
}
