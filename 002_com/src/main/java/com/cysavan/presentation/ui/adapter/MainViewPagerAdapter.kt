package com.cysavan.presentation.ui.adapter

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.cysavan.presentation.ui.base.BaseLazyFragment

/**
 * The pages of the call screen, in the order they are added; only the shown page is resumed.
 */
class MainViewPagerAdapter(fm: FragmentManager) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragments = ArrayList<BaseLazyFragment>()

    fun addFragment(fragment: BaseLazyFragment) {
        fragments.add(fragment)
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): BaseLazyFragment = fragments[position]

    override fun getCount(): Int = fragments.size
}
