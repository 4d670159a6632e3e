/*
 * Models the rows of a transcript, each carrying a sequence number, an ordinal within it, a
 * vertical gap and a key. Split variants build string keys from a one-letter prefix and their
 * identifying fields. PeerHead and Whole reuse their wrapped item's or row's key instead.
 */
package com.example.aiapp

import androidx.compose.ui.unit.Dp

/** One row of the transcript, identified by [key]. */
sealed class TranscriptUnit {
    abstract val seq: Long
    abstract val ordinal: Int
    abstract val gap: Dp
    abstract val key: Any

    data class Block(
        override val seq: Long,
        override val ordinal: Int,
        val text: String,
        val piece: Piece,
        override val gap: Dp,
    ) : TranscriptUnit() {
        /**
         * For seq 12 and ordinal 3 this gives "b12:3". The "b" prefix keeps it apart from the
         * UserChunk key "u12:3" and the Memory key "m12:3".
         */
        override val key: Any get() = "b$seq:$ordinal"
    }

    /** A piece of a peer note's text; keyed by its [note] rather than by [seq]. */
    data class PeerBlock(
        override val seq: Long,
        override val ordinal: Int,
        val text: String,
        val piece: Piece,
        val last: Boolean,
        val spacing: Dp,
        override val gap: Dp,
        val note: Any,
    ) : TranscriptUnit() {
        /**
         * Built from note and ordinal, so the key stays the same if seq changes.
         */
        override val key: Any get() = "p$note:$ordinal"
    }

    data class PeerHead(
        override val seq: Long,
        val item: TranscriptItem.PeerNote,
        val open: Boolean,
        override val gap: Dp,
    ) : TranscriptUnit() {
        /**
         * A head always reports ordinal 0.
         */
        override val ordinal: Int get() = 0
        override val key: Any get() = item.key
    }

    data class ShowAll(
        override val seq: Long,
        override val ordinal: Int,
        val row: Any,
        val lines: Int,
        override val gap: Dp,
    ) : TranscriptUnit() {
        /**
         * Depends only on row, so seq and ordinal never change this key.
         */
        override val key: Any get() = "s$row"
    }

    data class UserChunk(
        override val seq: Long,
        override val ordinal: Int,
        val text: String,
        val first: Boolean,
        val last: Boolean,
        val attachments: List<String>,
        override val gap: Dp,
    ) : TranscriptUnit() {
        override val key: Any get() = "u$seq:$ordinal"
    }

    data class Whole(val row: TranscriptRow, override val gap: Dp) : TranscriptUnit() {
        /**
         * Takes its sequence from the row's starting sequence.
         */
        override val seq: Long get() = row.startSeq
        override val ordinal: Int get() = 0
        override val key: Any get() = row.key
    }

    /** A saved memory. Carries the whole [MessagePart.Remembered]. */
    data class Memory(
        override val seq: Long,
        override val ordinal: Int,
        val part: MessagePart.Remembered,
        override val gap: Dp,
    ) : TranscriptUnit() {
        override val key: Any get() = "m$seq:$ordinal"
    }
}
