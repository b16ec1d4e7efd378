package com.cysavan.presentation.ui.adapter

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

class HorizontalLayoutManager(context: Context) : LinearLayoutManager(context, HORIZONTAL, false)
