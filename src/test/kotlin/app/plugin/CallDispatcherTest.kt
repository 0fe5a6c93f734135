/*
 * Tests CallDispatcher as one class that takes many roles, each chosen by the target object and an
 * integer kind given to its constructor. Each test wraps a real or minimal target in a dispatcher:
 * a player core, a cue buffer, a listener set, a SQLite helper configuration, a view, a library
 * file or caption outputs. It then calls the one method that role exposes and checks the effect on
 * that target. Output and Recorder are local fakes that collect what track writes and player
 * callbacks deliver, so one assertion can compare a whole list. Tests share only the Robolectric
 * application context and build fresh targets each time.
 */
package app.plugin

import android.content.ClipDescription
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.RemoteException
import android.view.ContentInfo
import android.view.View
import android.view.inputmethod.InputContentInfo
import android.widget.TextView
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.text.Cue
import androidx.media3.common.util.Clock
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.text.CueDecoder
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import com.android.internal.inputmethod.IInputContentUriToken
import com.google.android.gms.tasks.Tasks
import decoder.CaptionTracks
import decoder.UserDataTracks
import engine.EngineEvent
import engine.PlayerEngine
import inputcontent.ContentCarrier
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executor
import media.MediaEntry
import media.MediaInfo
import media.PlaybackAttributes
import media.PlaybackStatus
import media.PlayerListener
import media.TrackInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import player.CueHandler
import player.PlayerEvent
import playback.PlayerCore
import playback.PlayerHandle
import reporting.EngineListener
import reporting.EventDispatcher
import source.SharedSourceFactory
import subtitles.CueBuffer
import subtitles.CueEntry
import subtitles.TimedCues
import tasks.CoreTask
import text.TextCues

/** A fresh copy of a small shared library of the running JDK, so each load is a new one. */
fun nativeLibraryCopy(): File =
    File.createTempFile("runtime", ".so").also {
        // Each copy is removed when the test JVM ends.
        it.deleteOnExit()
        // overwrite is needed because createTempFile has already created the empty target file.
        File(System.getProperty("java.home"), "lib/libsyslookup.so").copyTo(it, overwrite = true)
    }

@RunWith(RobolectricTestRunner::class)
class CallDispatcherTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Collects what a media3 track receives: sample bytes in data and one sample time per
     * sampleMetadata call; format changes are ignored.
     */
    private class Output : TrackOutput {
        val data = ByteArrayOutputStream()
        val times = ArrayList<Long>()

        override fun format(format: Format) {}

        // Only the ParsableByteArray overload is expected from caption writing, so a path that
        // read from a DataReader would make the test fail with this exception.
        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int) =
            throw UnsupportedOperationException()

        override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
            // Reads exactly length bytes, which advances the source array's position as a real
            // output consumes it.
            this.data.write(ByteArray(length).also { data.readBytes(it, 0, length) })
        }

        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
            times += timeUs
        }
    }

    /**
     * Records each callback as its name paired with the argument it got, in call order, so an
     * assertion checks both order and identity.
     */
    private class Recorder : PlayerListener, EngineListener {
        val calls = ArrayList<Pair<String, Any>>()

        override fun onMediaInfoChanged(info: MediaInfo) { calls += "info" to info }
        override fun onAttributesChanged(attributes: PlaybackAttributes) { calls += "attributes" to attributes }
        override fun onTracksChanged(tracks: TrackInfo) { calls += "tracks" to tracks }
        override fun onCues(cues: TextCues) { calls += "cues" to cues }
        override fun onStatusChanged(status: PlaybackStatus) { calls += "status" to status }
        override fun onPlayerEvent(event: PlayerEvent) { calls += "event" to event }
        override fun onEngineEvent(event: EngineEvent) { calls += "engine" to event }
    }

    @Test
    fun dispatchRunsTheCommandAsACoreTaskOnTheCoresExecutor() {
        // The executor only queues, so the command cannot run until the test runs the queued task
        // itself; this shows dispatch does not run it inline.
        val queued = ArrayList<Runnable>()
        val core = PlayerCore(Executor { queued += it })
        var ranOn: PlayerCore? = null
        CallDispatcher(PlayerHandle(core), 0).dispatch { ranOn = it }
        assertNull(ranOn)
        // The test expects dispatch to queue exactly one task, a CoreTask of kind 16.
        assertEquals(16, (queued.single() as CoreTask).kind)
        queued.single().run()
        assertSame(core, ranOn)
    }

    /**
     * Builds one cue with the text "hi" covering start to start + duration; for example,
     * cues(1_000, 500) covers 1_000 to 1_500.
     */
    private fun cues(start: Long, duration: Long) = TimedCues(listOf(Cue.Builder().setText("hi").build()), start, duration)

    @Test
    fun acceptBuffersAndEmitsEncodedCues() {
        val emitted = ArrayList<CueEntry>()
        val buffer = CueBuffer(C.TIME_UNSET) { emitted += it }
        CallDispatcher(buffer, 2).accept(cues(1_000, 500))
        // The emitted entry must be the same object kept in pending, and decoding its data must
        // give back the start, duration and text that went in.
        val entry = emitted.single()
        assertSame(entry, buffer.pending.single())
        val decoded = CueDecoder().decode(entry.startTime, entry.data)
        assertEquals(1_000L, decoded.startTimeUs)
        assertEquals(500L, decoded.durationUs)
        assertEquals("hi", decoded.cues.single().text.toString())
    }

    @Test
    fun acceptEmitsOnlyCuesEndingAtThePositionOrLaterAndHandsOtherKindsToTheHandler() {
        val emitted = ArrayList<CueEntry>()
        // At position 2_000, a cue from 1_000 lasting 500 ends at 1_500 and is only kept, while
        // one from 1_500 lasting 500 ends at 2_000 and is emitted too, so a cue ending exactly at
        // the position still counts.
        val buffer = CueBuffer(2_000) { emitted += it }
        CallDispatcher(buffer, 2).accept(cues(1_000, 500))
        CallDispatcher(buffer, 2).accept(cues(1_500, 500))
        assertEquals(listOf(1_000L, 1_500L), buffer.pending.map { it.startTime })
        assertEquals(listOf(1_500L), emitted.map { it.startTime })

        val handled = ArrayList<TimedCues>()
        val timing = cues(0, 1)
        // With kind 3 and a CueHandler target, the same TimedCues object is passed through as it
        // is, not encoded.
        CallDispatcher(object : CueHandler { override fun handle(cues: TimedCues) { handled += cues } }, 3).accept(timing)
        assertSame(timing, handled.single())
    }

    @Test
    fun invokeDeliversAListenerSetEvent() {
        val listeners = ListenerSet<Any>(Looper.getMainLooper(), Clock.DEFAULT) { _, _ -> }
        val recorder = Recorder()
        listeners.add(recorder)
        val info = MediaInfo()
        // The kind 10 dispatcher is the ListenerSet event itself; its invoke hands the MediaInfo
        // to onMediaInfoChanged on each listener.
        listeners.sendEvent(0, CallDispatcher(info, 10))
        assertEquals(listOf("info" to info), recorder.calls)
    }

    @Test
    fun invokeCallsTheCallbackOfEachKind() {
        val recorder = Recorder()
        val owner = PlayerEngine.Owner(MediaInfo())
        // Kind 14 reads the owner's mediaInfo when invoked, not when built: the info is swapped
        // after construction, and the recorder must see the later one.
        val ownerInfo = CallDispatcher(PlayerEngine(owner), 14)
        val later = MediaInfo()
        owner.mediaInfo = later
        val values = listOf(PlaybackAttributes(), TrackInfo(), TextCues(), PlaybackStatus(), PlayerEvent())
        val event = EngineEvent()
        CallDispatcher(values[0], 11).invoke(recorder)
        CallDispatcher(values[1], 12).invoke(recorder)
        CallDispatcher(values[2], 13).invoke(recorder)
        ownerInfo.invoke(recorder)
        CallDispatcher(values[3], 15).invoke(recorder)
        CallDispatcher(values[4], 16).invoke(recorder)
        // This dispatcher takes an EngineEvent in place of an int kind and forwards that event to
        // onEngineEvent.
        CallDispatcher(EventDispatcher(), event).invoke(recorder)
        // zip pairs each expected name with its value, so the list also fixes the call order, with
        // the owner's info fourth as invoked.
        assertEquals(
            listOf("attributes", "tracks", "cues", "info", "status", "event", "engine")
                .zip(listOf(values[0], values[1], values[2], later, values[3], values[4], event)),
            recorder.calls,
        )
    }

    @Test
    fun createOpensAHelperInTheNoBackupDirectory() {
        var created = false
        // onCreate builds the table, and created shows the helper ran the callback when the
        // database was first opened.
        val callback = object : SupportSQLiteOpenHelper.Callback(1) {
            override fun onCreate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE jobs (id INTEGER PRIMARY KEY)")
                created = true
            }

            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
        val builder = SupportSQLiteOpenHelper.Configuration.builder(context).callback(callback)
        // The insert forces the database open, which creates the file; the file must then exist
        // under noBackupFilesDir with the configured name.
        val helper = CallDispatcher(context, 0).create(builder.name("jobs.db").build())
        helper.writableDatabase.execSQL("INSERT INTO jobs (id) VALUES (?)", arrayOf(7))
        helper.close()
        assertTrue(created)
        assertTrue(File(context.noBackupFilesDir, "jobs.db").isFile)
        // A configuration with no name is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { CallDispatcher(context, 0).create(builder.name(null).build()) }
    }

    /**
     * The content URI, description and link URI must reach the receiver again in the ContentInfo
     * it gets.
     */
    private fun content() = InputContentInfoCompat(
        Uri.parse("content://media/1"),
        ClipDescription("image", arrayOf("image/png")),
        Uri.parse("https://example.com/1"),
    )

    /**
     * Builds a view whose receive listener records every payload; when take is false the listener
     * hands the payload back unconsumed, and commitContent then reports failure.
     */
    private fun editor(take: Boolean, received: MutableList<ContentInfo>) =
        View(context).also { view ->
            view.setOnReceiveContentListener(arrayOf("image/*")) { _, payload ->
                received += payload
                if (take) null else payload
            }
        }

    @Test
    fun commitContentHandsTheContentToTheViewsReceiver() {
        val received = ArrayList<ContentInfo>()
        // With flags 0 and no options, the receiver gets the clip's URI, the link URI and the
        // input-method source.
        assertTrue(CallDispatcher(editor(true, received), 0).commitContent(ContentCarrier(content()), 0, null))
        val payload = received.single()
        assertEquals(Uri.parse("content://media/1"), payload.clip.getItemAt(0).uri)
        assertEquals(Uri.parse("https://example.com/1"), payload.linkUri)
        assertEquals(ContentInfo.SOURCE_INPUT_METHOD, payload.source)
    }

    @Test
    fun commitContentPassesThePermittedContentInfoAndFailsWhenDeclinedOrRefused() {
        val received = ArrayList<ContentInfo>()
        val content = content()
        // Flag 1 asks for read permission on the URI; the receiver's extras carry the caller's
        // options plus the InputContentInfo, while the caller's own Bundle gets no such key, so
        // the extras are a separate bundle.
        val opts = Bundle().apply { putString("caller", "ime") }
        assertTrue(CallDispatcher(editor(true, received), 0).commitContent(ContentCarrier(content), 1, opts))
        val extras = received.single().extras!!
        assertEquals("ime", extras.getString("caller"))
        assertNotNull(extras.getParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO"))
        assertFalse(opts.containsKey("androidx.core.view.extra.INPUT_CONTENT_INFO"))

        // A receiver that hands the payload back makes commitContent return false even though it
        // saw the payload.
        assertFalse(CallDispatcher(editor(false, received), 0).commitContent(ContentCarrier(content), 0, null))
        (content.unwrap() as InputContentInfo).setUriToken(object : IInputContentUriToken.Default() {
            override fun take() = throw RemoteException("refused")
        })
        // Once the URI token refuses take, asking for permission with flag 1 fails before the view
        // is reached, so received still holds only the first and the declined payloads.
        assertFalse(CallDispatcher(editor(true, received), 0).commitContent(ContentCarrier(content), 1, null))
        assertEquals(2, received.size)
    }

    @Test
    fun onSuccessHandsTheResultToTheCallbackOfItsKind() {
        val got = ArrayList<String>()
        val direct = Executor { it.run() }
        // Kinds 26 and 27 and the default kind 0 each forward the task result to their callback;
        // the direct executor runs listeners inline, so got is filled before the assertion.
        Tasks.forResult("account").addOnSuccessListener(direct, CallDispatcher({ r: Any? -> got += "sign-in $r" }, 26))
        Tasks.forResult("password").addOnSuccessListener(direct, CallDispatcher({ r: Any? -> got += "credential $r" }, 27))
        Tasks.forResult("passkey").addOnSuccessListener(direct, CallDispatcher({ r: Any? -> got += "credential $r" }, 0))
        assertEquals(listOf("sign-in account", "credential password", "credential passkey"), got)
    }

    @Test
    fun loadLoadsTheTargetFileAndFailsForOneThatIsNoLibrary() {
        // load is given a name but loads the dispatcher's file: a real library returns true, while
        // a text file raises the loader's UnsatisfiedLinkError.
        assertTrue(CallDispatcher(nativeLibraryCopy(), 0).load("runtime"))
        val invalid = File.createTempFile("invalid", ".so").apply { deleteOnExit(); writeText("not a library") }
        assertThrows(UnsatisfiedLinkError::class.java) { CallDispatcher(invalid, 0).load("runtime") }
    }

    @Test
    fun runAnswersWhetherTheViewIsOfATargetType() {
        // With a class-array target, run is true only when the view is of one of the listed types:
        // a TextView here, but not a plain View.
        val visitor = CallDispatcher(arrayOf<Class<*>>(TextView::class.java), 0)
        assertTrue(visitor.run(TextView(context)))
        assertFalse(visitor.run(View(context)))
    }

    @Test
    fun createForGivesTheSharedFactoryForEveryEntry() {
        val factory = SharedSourceFactory()
        val provider = CallDispatcher(factory, 0)
        // Both entries get the same factory, so the provider shares one factory whatever the entry
        // is.
        assertSame(factory, provider.createFor(MediaEntry()))
        assertSame(factory, provider.createFor(MediaEntry()))
    }

    // One cc_data triple (CEA-608 field 1, "  ") after its header byte (process flag, count 1) and em_data.
    private val ccData = byteArrayOf(0x41, 0xFF.toByte(), 0xFC.toByte(), 0x80.toByte(), 0x80.toByte())

    // An SEI message of type 4 (ITU-T T.35: USA, ATSC, "GA94", type 3) carrying ccData.
    private fun sei() = ParsableByteArray(
        byteArrayOf(4, 13, 0xB5.toByte(), 0, 0x31, 'G'.code.toByte(), 'A'.code.toByte(), '9'.code.toByte(), '4'.code.toByte(), 3) +
            ccData + 0x80.toByte(),
    )

    @Test
    fun consumeCaptionsWritesSeiCaptionsToTheOutputs() {
        val outputs = arrayOf(Output(), Output())
        // The SEI message is parsed once, and the caption bytes go to every output in the array
        // with the given time.
        CallDispatcher(CaptionSource(arrayOf(*outputs)), 0).consumeCaptions(33_000, sei())
        for (output in outputs) {
            assertEquals(listOf(0xFC, 0x80, 0x80), output.data.toByteArray().map { it.toInt() and 0xFF })
            assertEquals(listOf(33_000L), output.times)
        }
    }

    @Test
    fun consumeCaptionsReadsSeiForCaptionTracksAndCcDataForOtherKinds() {
        val tracks = Output()
        // Kind 21 on CaptionTracks reads SEI, and kind 7 on UserDataTracks reads bare cc_data:
        // bare ccData yields its three caption bytes, while the SEI form yields none there.
        CallDispatcher(CaptionTracks(arrayOf(tracks)), 21).consumeCaptions(1_000, sei())
        val holder = Output()
        CallDispatcher(UserDataTracks(arrayOf(holder)), 7).consumeCaptions(2_000, ParsableByteArray(ccData))
        val seiAsCcData = Output()
        CallDispatcher(UserDataTracks(arrayOf(seiAsCcData)), 7).consumeCaptions(3_000, sei())
        assertEquals(listOf(1_000L), tracks.times)
        assertEquals(listOf(2_000L), holder.times)
        assertEquals(3, holder.data.size())
        assertEquals(0, seiAsCcData.data.size())
    }
}
