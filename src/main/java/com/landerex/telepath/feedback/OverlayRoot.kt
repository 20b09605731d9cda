package com.landerex.telepath.feedback

import android.content.Context
import android.widget.FrameLayout

/**
 * 覆盖层根节点：包装浮层内容视图的 FrameLayout。
 */
class OverlayRoot(context: Context) : FrameLayout(context)
