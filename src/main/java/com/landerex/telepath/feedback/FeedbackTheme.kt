package com.landerex.telepath.feedback

import android.graphics.Color

/**
 * Colors and fixed dp/sp sizes of the SDK's own UI: the trigger ball, the
 * status dot, the unread badge, the feedback sheet, and the highlight rects.
 */
object FeedbackTheme {

    // ── Ball ──
    /** Ball diameter. */
    const val BALL_DP = 40f
    /** Padding around the ball inside its window, so the drop shadow is
     *  not clipped by the window bounds. */
    const val BALL_PAD_DP = 12f
    /**
     * The ball is filled with a gradient from this color to BALL_GRADIENT_TO.
     */
    val BALL_GRADIENT_FROM: Int = Color.parseColor("#6D84FF")
    val BALL_GRADIENT_TO: Int = Color.parseColor("#4F63F7")
    /**
     * This is BALL_GRADIENT_TO's RGB at alpha 0x59 (89/255, about 35%), so the shadow matches the
     * ball's hue.
     */
    val BALL_SHADOW: Int = Color.parseColor("#594F63F7")
    const val BALL_SHADOW_RADIUS_DP = 8f
    const val BALL_SHADOW_DY_DP = 4f

    // ── Connection status dot (overlaid on the ball) ──
    const val STATUS_DOT_DP = 11f
    const val STATUS_STROKE_DP = 2f
    val STATUS_CONNECTED: Int = Color.parseColor("#20B26B")
    val STATUS_CONNECTING: Int = Color.parseColor("#F59E0B")
    val STATUS_OFFLINE: Int = Color.parseColor("#9CA3AF")

    // ── Unread badge (overlaid on the ball) ──
    const val BADGE_HEIGHT_DP = 17f
    const val BADGE_TEXT_SP = 11f
    const val BADGE_BORDER_DP = 1.5f
    val BADGE_BG: Int = Color.parseColor("#FF3B30")

    // ── Trigger-ball idle ("settle") ──
    // The resting state the ball falls to after inactivity.
    /** Inactivity (ms) before the ball settles. */
    const val IDLE_AFTER_MS = 3000L
    /** Resting alpha after idle. */
    const val IDLE_ALPHA = 0.5f
    /** Resting scale after idle. */
    const val IDLE_SCALE = 0.80f

    // ── Palette (accent / scrim shared, surfaces adaptive) ──
    val ACCENT: Int = Color.parseColor("#0A94CF")
    /**
     * Black at alpha 115/255, about 45%, dims the page behind the sheet.
     */
    val SCRIM: Int = Color.argb(115, 0, 0, 0)

    /**
     * Each surface color takes a dark flag from the caller; these functions never read the system
     * theme.
     */
    fun sheetBackground(dark: Boolean): Int =
        if (dark) Color.parseColor("#FF1C1C1E") else Color.WHITE

    fun fieldBackground(dark: Boolean): Int =
        if (dark) Color.parseColor("#FF2C2C2E") else Color.parseColor("#FFEFEFF4")

    fun primaryText(dark: Boolean): Int =
        if (dark) Color.WHITE else Color.parseColor("#FF111111")

    /**
     * Eight-digit hex is #AARRGGBB. Alpha 0x99 is about 60% of the base gray.
     */
    fun secondaryText(dark: Boolean): Int =
        if (dark) Color.parseColor("#99EBEBF5") else Color.parseColor("#993C3C43")

    /**
     * Same base colors as secondaryText, but alpha 0x4D is only about 30%, so this text is
     * fainter.
     */
    fun tertiaryText(dark: Boolean): Int =
        if (dark) Color.parseColor("#4DEBEBF5") else Color.parseColor("#4D3C3C43")

    fun listBackground(dark: Boolean): Int =
        if (dark) Color.BLACK else Color.parseColor("#FFF2F2F7")

    fun separator(dark: Boolean): Int =
        if (dark) Color.parseColor("#FF38383A") else Color.parseColor("#FFE5E5EA")

    // ── Element highlight (drawn over the page's own view) ──
    const val HIGHLIGHT_STROKE_DP = 2f
    const val HIGHLIGHT_RADIUS_DP = 4f

    // ── Sheet geometry ──
    const val SHEET_RADIUS_DP = 16f
    const val GRABBER_W_DP = 36f
    const val GRABBER_H_DP = 5f
    const val GRABBER_TOP_DP = 7f
    const val INPUT_RADIUS_DP = 10f
    const val INPUT_TEXT_SP = 16f
    const val NAME_RADIUS_DP = 8f
    const val NAME_TEXT_SP = 15f
    const val NAME_HEIGHT_DP = 36f
    const val SUBMIT_HEIGHT_DP = 44f
    const val SUBMIT_RADIUS_DP = 10f
    const val ANCHOR_TEXT_SP = 13f
}
