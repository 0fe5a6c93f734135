/*
 * Tests DownloadAudioTracks, which turns a Tracks snapshot into named audio choices and later maps
 * a stored choice back to a TrackSelectionOverride. The helpers build AAC formats and groups at a
 * chosen support level. choices() runs the conversion. selection() takes the stored map from the
 * first choice. override() looks that map up against a Tracks that holds a single group. The tests
 * cover naming, which track of a group is picked, and when matching gives an override or null.
 */
package dev.zenrilia.flixquest_v2.downloads

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadAudioTracksTest {
    private fun audio(id: String, language: String?, label: String?, bitrate: Int, channels: Int = 2) =
        Format.Builder().setId(id).setSampleMimeType(MimeTypes.AUDIO_AAC).setLanguage(language).setLabel(label)
            .setPeakBitrate(bitrate).setChannelCount(channels).build()

    /**
     * Every track in the group gets the same support flag, the group is marked not adaptive, and
     * no track starts selected.
     */
    private fun group(id: String, vararg formats: Format, support: Int = C.FORMAT_HANDLED) =
        Tracks.Group(TrackGroup(id, *formats), false, IntArray(formats.size) { support }, BooleanArray(formats.size))

    private fun choices(vararg groups: Tracks.Group) = DownloadAudioTracks.choices(Tracks(groups.toList()))

    /**
     * Throws unless the group yields at least one choice, so it is only used on groups whose
     * tracks are supported.
     */
    private fun selection(group: Tracks.Group) = choices(group)[0]["selection"] as Map<*, *>

    private fun override(selection: Map<*, *>, group: Tracks.Group) =
        DownloadAudioTracks.findOverride(Tracks(listOf(group)), selection)

    private val main = group("a:en", audio("e1", "en", "Main", 128, 6), audio("e2", "en", "Main", 256, 6))
    private val french = group("a:fr", audio("fr", "fr", "Director", 96))
    /**
     * Marked as unsupported, so it is expected to produce no choice at all.
     */
    private val german = group("a:de", audio("de", "de", null, 64), support = C.FORMAT_UNSUPPORTED_SUBTYPE)

    @Test
    fun supportedAudioBecomesNamedChoices() {
        val video = group("v", Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).build())
        // The video group and the unsupported German group drop out. The two identical French
        // labels are told apart by numbers that match their 1-based places in the list. Only the
        // 6-channel track gets a channel note.
        val choices = choices(video, main, french, group("a:fr2", audio("fr2", "fr", "Director", 96)), german)
        assertEquals(
            listOf("English · Main · 6 ch", "French · Director (2)", "French · Director (3)"),
            choices.map { it["name"] },
        )
        // Of the two English tracks, the one with the higher peak bitrate, 256 against 128, is the
        // one stored.
        assertEquals("e2", (choices[0]["selection"] as Map<*, *>)["formatId"])
    }

    @Test
    fun namesFallBackAndEqualBitratesKeepFirst() {
        val choices = choices(
            group("a", audio("a1", "es", "spanish", 64), audio("a2", "es", "spanish", 64)),
            group("b", audio("b", "und", null, 64)),
            group("c", audio("c", null, "Commentary", 64)),
        )
        // A label that only repeats the language collapses to the language name. "und" with no
        // label falls back to "Audio" and its place in the list, and a missing language leaves
        // just the label.
        assertEquals(listOf("Spanish", "Audio 2", "Commentary"), choices.map { it["name"] })
        assertEquals("a1", (choices[0]["selection"] as Map<*, *>)["formatId"])
    }

    @Test
    fun overrideFoundExactlyOrByAttributes() {
        assertEquals(TrackSelectionOverride(main.mediaTrackGroup, 1), override(selection(main), main))
        val reloaded = group("b:en", audio("n1", "en", "Main", 300, 6), audio("n2", "en", "Main", 500, 6))
        // The track ids and bitrates all differ, yet language, label and channels match, so the
        // higher-bitrate track (index 1) is still chosen.
        assertEquals(TrackSelectionOverride(reloaded.mediaTrackGroup, 1), override(selection(main), reloaded))
    }

    @Test
    fun noOverrideWithoutMatchOrName() {
        val unnamed = group("u", audio("u", null, null, 64))
        assertEquals(TrackSelectionOverride(unnamed.mediaTrackGroup, 0), override(selection(unnamed), unnamed))
        // No language or label and a different id give nothing to match by attributes, so the
        // result is null.
        assertNull(override(selection(unnamed), group("u2", audio("u2", null, null, 64))))
        // Same language and label, but 6 channels against the stored 2, so nothing matches.
        assertNull(override(selection(french), group("f", audio("f", "fr", "Director", 96, 6))))
        // The attributes match, but the German track is unsupported, so no override is given.
        assertNull(override(selection(group("d", audio("d", "de", null, 64))), german))
    }
}
