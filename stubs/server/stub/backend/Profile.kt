package stub.backend

/** The backend replacement's the user's profile, purchases, records, scoring rules, logout and account cancel. */
class Profile(private val backend: Backend)
