package ru.obsatec.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.test.espresso.IdlingPolicies
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.obsatec.keystore.AndroidKeyStoreProvider
import ru.obsatec.server.ObsatecServer

/** Shared setup: keystore stand-in, server stand-in, MainActivity on a tall phone screen, and the user's typing and clicking. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w320dp-h1600dp")
abstract class AppTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    lateinit var server: ObsatecServer
    var scenario: ActivityScenario<MainActivity>? = null
    val app: android.app.Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startServer() {
        IdlingPolicies.setMasterPolicyTimeout(20, TimeUnit.SECONDS)
        AndroidKeyStoreProvider.install()
        server = ObsatecServer().start()
        Robolectric.setupContentProvider(TestFiles::class.java, TestFiles.AUTHORITY)
    }

    @After
    fun stopAll() {
        runCatching { scenario?.close() }
        server.stop()
    }

    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent))
            .also { scenario = it; rule.waitForIdle() }

    /** The activity's controller, to read what the screen is drawn from. */
    fun controller(): ObsatecController {
        var result: ObsatecController? = null
        scenario!!.onActivity { activity ->
            result = MainActivity::class.java.getDeclaredField("controller").apply { isAccessible = true }.get(activity) as ObsatecController
        }
        return result!!
    }

    fun state() = controller().state.value

    fun has(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits for [what]; a timeout tells the error line the app shows, if any. */
    fun waitFor(timeout: Long = 10_000, what: () -> Boolean) = try {
        rule.waitUntil(timeout) { shadowOf(Looper.getMainLooper()).idle(); what() }
    } catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
        throw AssertionError("timed out; app: " + runCatching { state().run { "error=$error sending=$sending phase=$phase call=${call.phase}/${call.statusText} messages=${snapshot.messages.size}" } }.getOrNull() +
            "; server: messages=${server.messages().size} uploads=${server.uploads().map { it.name }}", e)
    }

    fun waitText(text: String, substring: Boolean = false, timeout: Long = 10_000) = waitFor(timeout) { has(text, substring) }

    fun waitGone(text: String, substring: Boolean = false) = waitFor { !has(text, substring) }

    /** Runs the main looper's clock forward (coroutine delays on Dispatchers.Main). */
    fun passTime(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        rule.waitForIdle()
    }

    fun node(text: String, index: Int = 0, substring: Boolean = false): SemanticsNodeInteraction =
        rule.onAllNodes(hasText(text, substring = substring) and hasClickAction())[index]

    fun click(text: String, index: Int = 0, substring: Boolean = false) {
        node(text, index, substring).apply { runCatching { performScrollTo() } }.tap()
        rule.waitForIdle()
    }

    fun field(label: String, index: Int = 0) = rule.onAllNodes(hasText(label) and hasSetTextAction())[index]

    fun type(label: String, value: String, index: Int = 0) {
        field(label, index).performTextReplacement(value)
        rule.waitForIdle()
    }

    fun append(label: String, value: String) = field(label).performTextInput(value)

    /** Server screen -> login screen for the stand-in's address. */
    fun connect() {
        if (scenario == null) launch()
        type("Адрес сервера", server.url)
        click("Подключиться")
        waitText("Вход")
    }

    fun login(email: String, password: String) {
        type("Email", email)
        type("Пароль", password)
        click("Войти")
        waitFor { runCatching { state().phase == AppPhase.Workspace }.getOrDefault(false) }
        rule.waitForIdle()
    }

    fun user(name: String, email: String, role: String = "MEMBER"): UserDto = server.seedUser(name, email, "secret-1", role = role)

    /** Logs [user] in through the server and login screens. */
    fun enter(user: UserDto): UserDto {
        connect()
        login(user.email!!, "secret-1")
        return user
    }

    /** Seeds a user and logs in through the UI; returns the user. */
    fun signedIn(name: String = "Анна Смирнова", email: String = "anna@obsatec.test", role: String = "OWNER"): UserDto =
        enter(user(name, email, role))

    /** A touch; where Robolectric cannot inject one (a dialog window smaller than its content), the same click action. */
    fun SemanticsNodeInteraction.tap() {
        try { performClick() } catch (e: AssertionError) { performSemanticsAction(SemanticsActions.OnClick) }
    }

    fun clickDescription(description: String) {
        rule.onAllNodes(hasContentDescription(description) and hasClickAction())[0].tap()
        rule.waitForIdle()
    }

    fun openTab(label: String) {
        rule.onAllNodes(hasText(label) and hasClickAction(), useUnmergedTree = false)[0].performClick()
        rule.waitForIdle()
    }

    fun openMore(section: String) {
        openTab("Ещё")
        rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(section))
        click(section)
    }

    /** Opens the chat whose row shows [title]. */
    fun openChat(title: String) {
        waitText(title)
        click(title)
        waitFor { state().selectedChannelId != null }
    }

    /** Answers the picker the app opened last with [uri], as the user's choice. */
    fun pick(uri: Uri?) {
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            val started = shadow.nextStartedActivityForResult
            shadow.receiveResult(started.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().setData(uri))
        }
        rule.waitForIdle()
    }

    /** The activity the app started last (e.g. ACTION_VIEW of an attachment). */
    fun startedIntent(): Intent? {
        var intent: Intent? = shadowOf(app).nextStartedActivity
        if (intent == null) scenario!!.onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent
    }

    /** A second user's own client (ObsatecApiClient), logged in on the stand-in. */
    fun peer(user: UserDto, password: String = "secret-1"): Pair<ObsatecApiClient, String> {
        val api = ObsatecApiClient()
        return api to runBlocking { api.login(server.url, user.email!!, password).token }
    }

    /** Another user's phone: the app's own signalling client on that user's session. */
    inner class Phone(val user: UserDto) {
        val signals: MutableList<CallSignal> = Collections.synchronizedList(mutableListOf())
        val client: CallSignalingClient
        init {
            val (api, token) = peer(user)
            client = CallSignalingClient(api)
            client.connect(server.url, token, user.id, {}, { signals += it }, {}, {})
            waitFor { server.callsConnected(user.id) }
        }
        inline fun <reified T : CallSignal> await(): T { waitFor { signals.any { it is T } }; return signals.last { it is T } as T }
        fun invite(to: UserDto, id: String) = CallInviteDto(id, user.id, to.id, "audio", System.currentTimeMillis()).also { client.sendInvite(it) }
    }

    /** The chat pane's only text field: the composer. */
    fun composer() = rule.onAllNodes(hasSetTextAction())[0]

    /** Types into the composer and presses send. */
    fun sendText(text: String) {
        waitFor { !state().sending }
        composer().performTextReplacement(text)
        rule.waitForIdle()
        clickDescription("Отправить")
    }
}

/** The files a user picks: content://ru.obsatec.test.files/NAME serves cacheDir/NAME with its type and display name. */
class TestFiles : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri): String = when (uri.lastPathSegment!!.substringAfterLast('.')) {
        "png" -> "image/png"; "mp4" -> "video/mp4"; "m4a" -> "audio/mp4"; else -> "application/pdf"
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "ru.obsatec.test.files"
        fun uri(context: android.content.Context, name: String, bytes: ByteArray): Uri {
            File(context.cacheDir, name).writeBytes(bytes)
            return Uri.parse("content://$AUTHORITY/$name")
        }
    }
}
