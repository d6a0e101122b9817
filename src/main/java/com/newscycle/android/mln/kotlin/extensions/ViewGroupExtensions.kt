package com.newscycle.android.mln.kotlin.extensions

import android.view.View
import android.view.ViewGroup

/** All direct children of this group, in order. */
fun ViewGroup.allChildren(): Array<View> = Array(childCount) { getChildAt(it) }
