/*
 * Lists a media3 Tracks snapshot's supported audio tracks as named choices and turns a stored
 * choice back into a track selection override. candidates flattens each supported audio track into
 * a group-and-index pair. choices merges pairs that differ only by format id, keeps the highest
 * bitrate of each, and names it. Each choice stores its identity map as the selection, which
 * findOverride matches against a fresh snapshot, first exactly and then by stable attributes.
 */
package dev.zenrilia.flixquest_v2.downloads

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import java.util.Locale

internal object DownloadAudioTracks {
    data class Candidate(val group: Tracks.Group, val index: Int) {
        val format: Format get() = group.getTrackFormat(index)

        /**
         * This map is the grouping key in choices, the stored selection, and the match target in
         * findOverride, so changing its keys affects all three.
         */
        val identity: Map<String, Any?>
            get() = mapOf(
                "groupId" to group.mediaTrackGroup.id,
                "formatId" to format.id,
                "language" to format.language,
                "label" to format.label,
                "roleFlags" to format.roleFlags,
                "channelCount" to format.channelCount,
                "sampleMimeType" to format.sampleMimeType,
            )
    }

    private fun candidates(tracks: Tracks): List<Candidate> =
        buildList {
            tracks.groups.forEach { group ->
                if (group.mediaTrackGroup.type != C.TRACK_TYPE_AUDIO) return@forEach
                for (index in 0 until group.length) {
                    // Unsupported tracks never become candidates, so they are neither offered nor
                    // matched.
                    if (group.isTrackSupported(index)) add(Candidate(group, index))
                }
            }
        }

    fun choices(tracks: Tracks): List<Map<String, Any?>> {
        val candidates = candidates(tracks)
        // De-duplicate by the user-visible audio attributes, then keep the
        // highest-bitrate variant of each.
        val detailGroups = candidates.groupBy { candidate ->
            val detailIdentity = candidate.identity.toMutableMap()
            detailIdentity.remove("formatId")
            detailIdentity
        }
        // On equal bitrates the earlier candidate wins, because only a strictly higher bitrate
        // replaces the current best.
        val uniqueCandidates = detailGroups.values.map { group ->
            group.reduce { best, candidate ->
                if (best.format.bitrate < candidate.format.bitrate) candidate else best
            }
        }
        // For example, language "en", label "Main" and 6 channels give "English · Main · 6 ch"
        // under an English default locale. A second choice with language "und" and no label
        // becomes "Audio 2".
        val names = uniqueCandidates.mapIndexed { index, candidate ->
            val format = candidate.format
            val language = format.language
                ?.takeIf { it != "und" }
                ?.let { Locale.forLanguageTag(it).getDisplayLanguage(Locale.getDefault()) }
                ?.takeUnless { it.isBlank() }
            val label = format.label?.takeUnless { it.isBlank() }
            val title = listOfNotNull(language, label)
                .distinctBy { it.lowercase(Locale.ROOT) }
                .joinToString(" · ")
                .ifBlank { "Audio ${index + 1}" }
            if (format.channelCount > 2) "$title · ${format.channelCount} ch" else title
        }
        return uniqueCandidates.mapIndexed { index, candidate ->
            mapOf(
                "name" to if (names.count { it == names[index] } > 1) "${names[index]} (${index + 1})" else names[index],
                "selection" to candidate.identity,
            )
        }
    }

    fun findOverride(tracks: Tracks, selection: Map<*, *>): TrackSelectionOverride? {
        val allCandidates = candidates(tracks)
        // Every identity entry must equal the stored selection, including the group and format
        // ids.
        val exact = allCandidates.firstOrNull { it.identity == selection }
        if (exact != null) {
            return TrackSelectionOverride(
                exact.group.mediaTrackGroup,
                listOf(exact.index),
            )
        }

        // Without an exact match, fall back to the user-visible attributes,
        // but only when the selection names a language or a label.
        val stableKeys = listOf("language", "label", "roleFlags", "channelCount", "sampleMimeType")
        // Without a language or a label there is no attribute to match on, so no override is made.
        if (selection["language"] == null && selection["label"] == null) return null
        val match = allCandidates
            .filter { candidate ->
                stableKeys.all { key -> candidate.identity[key] == selection[key] }
            }
            .reduceOrNull { best, candidate ->
                if (best.format.bitrate < candidate.format.bitrate) candidate else best
            }
            ?: return null

        return TrackSelectionOverride(match.group.mediaTrackGroup, listOf(match.index))
    }
}
