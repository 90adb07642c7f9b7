package com.milevex.cloudmanager.user

import android.app.Activity
import android.content.Intent
import android.security.keystore.KeyGenParameterSpec
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.TestSupport
import com.milevex.cloudmanager.user.login.LoginActivity
import com.milevex.cloudmanager.user.updatepasswrod.UpdatePasswordActivity
import com.milevex.cloudmanager.utils.SPUtil
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/** What the account tests share: the key store the login needs, taps, and signing in on LoginActivity. */
object AccountScreens {

    /** Taps a view the way a person can: only when it shows and is enabled. */
    fun tap(view: View) {
        // The message template is evaluated before assertTrue runs, so the view needs a resource
        // id even when the tap would pass; getResourceEntryName throws for a view without one.
        assertTrue("${view.resources.getResourceEntryName(view.id)} can't be tapped", view.isShown && view.isEnabled)
        view.performClick()
    }

    /**
     * The view is looked up as a TextView, so EditText fields work too; setText replaces any
     * earlier text rather than appending.
     */
    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<TextView>(id).setText(text)

    /**
     * A getter, so the current test's application is fetched on every access rather than cached
     * from the first test.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Reads and removes the oldest recorded activity start, so each started intent can be taken
     * only once; null means none is pending.
     */
    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** LoginActivity after the privacy consent was given once (so the agree box starts ticked). */
    fun openLogin(intent: Intent = Intent(app, LoginActivity::class.java)): LoginActivity {
        // Must run before the activity is built, because LoginActivity's password encryption asks
        // for the "AndroidKeyStore" provider.
        FakeAndroidKeyStore.install()
        // With consent stored as true, no consent dialog appears; PrivacyConsentTest stores false
        // to get the dialog and an unticked agree box.
        SPUtil.put(app, "sp_privacy", true)
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    /** Types the phone and password, taps login and waits for the answer (the spinner hides). */
    /** UpdatePasswordActivity: old and new password typed, 完成 tapped, waits for the answer. */
    fun changePassword(old: String, new: String) {
        val screen = Robolectric.buildActivity(UpdatePasswordActivity::class.java).setup().get()
        type(screen, R.id.oldPassword, old)
        type(screen, R.id.newPassword, new)
        // The confirmation field gets the same new password, so the two always match.
        type(screen, R.id.confirmPassword, new)
        tap(screen.findViewById(R.id.complete))
        TestSupport.waitUntil { screen.findViewById<View>(R.id.loading).visibility == View.GONE }
    }

    /**
     * Can be called repeatedly on one screen, as LoginTest does. The poll returns as soon as the
     * spinner is not VISIBLE (INVISIBLE or GONE). So when the form refuses the input without ever
     * showing the spinner, it returns at once, and the caller's assertions see the screen's
     * immediate reaction.
     */
    fun login(screen: LoginActivity, phone: String, password: String) {
        type(screen, R.id.username, phone)
        type(screen, R.id.password, password)
        // LoginActivity.ClickMore lets a tap through only 1 s after the previous one.
        LoginActivity.ClickMore::class.java.getDeclaredField("lastClickTime")
            .apply { isAccessible = true }.setLong(null, 0L)
        tap(screen.findViewById(R.id.login))
        TestSupport.waitUntil { screen.findViewById<ProgressBar>(R.id.loading).visibility != View.VISIBLE }
    }
}

/**
 * Robolectric has no "AndroidKeyStore" JCA provider, which LoginActivity's password encryption
 * (KeyStoreUtil) needs: this one keeps AES keys in memory under their alias.
 */
class FakeAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "in-memory key store for tests") {
    /**
     * Both services override newInstance and return instances directly. The class names passed to
     * Service are only descriptive, and no reflective construction happens.
     */
    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Generator()
        })
    }

    companion object {
        /**
         * Static and shared by every Store and Generator instance and by every test in the same
         * JVM; nothing here clears it, so keys outlive the test that made them.
         */
        val keys = HashMap<String, SecretKey>()

        fun install() {
            // Security.addProvider does nothing when a provider with the same name is already
            // installed, so the old instance is removed first. Repeated install() calls therefore
            // leave exactly one, and keys survive through the companion map.
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(FakeAndroidKeyStore())
        }
    }

    class Generator : KeyGeneratorSpi() {
        /**
         * Stays "" unless the spec-based engineInit runs; a key generated after one of the other
         * two inits is stored under "".
         */
        private var alias = ""
        override fun engineInit(random: SecureRandom?) {}
        /**
         * Key size and randomness are ignored; engineGenerateKey always makes a 128-bit key.
         */
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Any spec other than KeyGenParameterSpec fails here with ClassCastException.
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }

        /**
         * addProvider appends this provider last, so this unnamed AES request is served by an
         * earlier-registered provider rather than by Generator itself. A second key for the same
         * alias replaces the first in the map.
         */
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES").apply { init(128) }.generateKey().also { keys[alias] = it }
    }

    class Store : KeyStoreSpi() {
        /**
         * Streams and passwords are ignored, so load(null) succeeds and there is nothing to
         * persist.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        /**
         * Unknown aliases give null, and the protection parameter plays no part.
         */
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?) =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): java.util.Date? = null
        /**
         * Password and chain are ignored; a key that is not a SecretKey fails the cast.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    }
}
