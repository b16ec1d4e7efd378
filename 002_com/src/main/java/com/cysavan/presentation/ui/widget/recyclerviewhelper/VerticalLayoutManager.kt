package com.cysavan.presentation.ui.widget.recyclerviewhelper

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

class VerticalLayoutManager(context: Context) : LinearLayoutManager(context, VERTICAL, false)
