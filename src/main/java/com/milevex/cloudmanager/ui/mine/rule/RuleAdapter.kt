/*
 * Binds each rule as a card that expands and collapses by animating the row's height, with two
 * nested lists inside: a choice in the choose list fills the result list. One shared open animator
 * and one shared close animator drive the changeSize property, and updateView copies it into the
 * tapped row's height on each frame. startNotify marks a full refresh, so opened rows are reset to
 * closed as they are rebound.
 */
package com.milevex.cloudmanager.ui.mine.rule

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.android.origin.framework.network.getJSONFields
import com.google.android.material.button.MaterialButton
import com.milevex.cloudmanager.R
import com.milevex.cloudmanager.base.BaseAdapter
import com.milevex.cloudmanager.utils.ui.view.ZebraItemRecyclerView
import java.util.ArrayList

class RuleAdapter(
    context: Context,
    private val dataArray: ArrayList<JSONObject>,
    val swipeRefresh: SwipeRefreshLayout,
) :
    BaseAdapter(context) {
    /**
     * Sets notify before rebinding so onBindViewHolder collapses each open row it rebinds.
     */
    fun startNotify() {
        notify = true
        notifyDataSetChanged()
    }

    /**
     * Stays true from startNotify until position dataArray.size - 1 is bound; until then every
     * bind runs the reset.
     */
    private var notify = false
    override fun setItemLayout(viewType: Int): Int {
        return R.layout.item_rule
    }

    override fun setItemCount(): Int = dataArray.size
    /**
     * Written by the animators through its setter on every frame; updateView reads it as the row
     * height in pixels while an animation runs.
     */
    var changeSize = 0f
        set(value) {
            field = value
        }
    //动画设置值
    private val openAnimator: ObjectAnimator by lazy {
        // Animates changeSize by name from dp_92 to dp_466, which relies on the generated
        // setChangeSize; one instance serves every row, so a second open started while it runs is
        // ignored.
        val animator = ObjectAnimator.ofFloat(
            this,
            "changeSize",
            context.resources.getDimension(R.dimen.dp_92),
            context.resources.getDimension(R.dimen.dp_466)
        )
        animator.duration = 200 // 设置动画持续时间为 200毫秒
        animator.interpolator =
            LinearInterpolator() // 设置动画插值器为 LinearInterpolator，表示动画的变化是线性的
        animator
    }
    private val closeAnimator: ObjectAnimator by lazy {
        // Reverse of the open animator and likewise shared by all rows.
        val animator = ObjectAnimator.ofFloat(
            this,
            "changeSize",
            context.resources.getDimension(R.dimen.dp_466),
            context.resources.getDimension(R.dimen.dp_92)
        )
        animator.duration = 200 // 设置动画持续时间为 200毫秒
        animator.interpolator =
            LinearInterpolator() // 设置动画插值器为 LinearInterpolator，表示动画的变化是线性的
        animator
    }

    override fun onBindViewHolder(holder: BaseViewHolder, @SuppressLint("RecyclerView") position: Int) {
        //绑定标题
        val titleView = holder.getViewById(R.id.title) as AppCompatTextView
        dataArray[position].run {
            titleView.text = getJSONFields("industry_name")
        }
        val buttonView = holder.getViewById(R.id.buttonView) as MaterialButton
        // The button and the card both call startAnimal with the same heights, so either one
        // toggles the row.
        buttonView.setOnClickListener {
            startAnimal(holder.itemView, buttonView.resources.getDimension(R.dimen.dp_466).toInt(), buttonView.resources.getDimension(R.dimen.dp_92).toInt(), buttonView)
        }
        val cardLayout = holder.getViewById(R.id.cardLayout) as CardView
        // A holder last bound to another rule is reset as well, so it never shows that rule's
        // opened card.
        if (notify || holder.itemView.tag != position) {
            //动画
            if (holder.itemView.layoutParams.height == cardLayout.resources.getDimension(R.dimen.dp_466).toInt()) {
                // Only a row sitting exactly at the open height is snapped back to dp_92; any
                // other height is left unchanged.
                updateView(holder.itemView, cardLayout.resources.getDimension(R.dimen.dp_92).toInt())
            }
            buttonView.text = "查看"
            if (position == dataArray.size - 1) {
                // Clearing on the last position ends the reset pass started by startNotify.
                notify = false
            }
        }
        // The tag is written after the check so the next bind of this holder can tell whether it
        // showed another position.
        holder.itemView.tag = position
        cardLayout.setOnClickListener {
            startAnimal(holder.itemView, cardLayout.resources.getDimension(R.dimen.dp_466).toInt(), cardLayout.resources.getDimension(R.dimen.dp_92).toInt(), buttonView)
        }
        //绑定展开列表数据
        val itemDataArray = JSONArray()
        // A fresh empty array and adapter on every bind; the choose adapter's listener below fills
        // them.
        val itemAdapter = RuleGroupAdapter(context, itemDataArray)
        val resultRecyclerView = holder.getViewById(R.id.resultRecyclerView) as ZebraItemRecyclerView
        // Touching either nested list stops any refresh and disables swipe-to-refresh so the inner
        // scroll is not taken as a pull.
        resultRecyclerView.setOnTouchListener { v, event ->
            Log.e("onBindViewHolder", "onBindViewHolder: ", )
            swipeRefresh.isRefreshing = false
            swipeRefresh.isEnabled = false
            false
        }
        resultRecyclerView.layoutManager = LinearLayoutManager(resultRecyclerView.context)
        resultRecyclerView.adapter = itemAdapter
        //绑定规则子项数据
        val chooseRecyclerView = holder.getViewById(R.id.chooseRecyclerView) as ZebraItemRecyclerView
        chooseRecyclerView.setOnTouchListener { _, _ ->
            swipeRefresh.isRefreshing = false
            swipeRefresh.isEnabled = false
            false
        }
        chooseRecyclerView.layoutManager = LinearLayoutManager(chooseRecyclerView.context)
        // Choices come from this row's "project" array.
        val ruleChooseAdapter = RuleChooseAdapter(chooseRecyclerView.context, dataArray[position].getJSONArray("project"))
        // Replaces the result contents rather than appending, so only the latest choice shows; the
        // refresh is posted so it runs after this callback returns.
        ruleChooseAdapter.dataListener = {
            itemDataArray.clear()
            itemDataArray.addAll(it)
            chooseRecyclerView.post {
                itemAdapter.startNotify()
            }
        }
        chooseRecyclerView.adapter = ruleChooseAdapter
    }

    /**
     * Picks the direction from the row's current height: exactly openHeight closes, any other
     * value opens. For example, a row at dp_466 closes and its button reads 查看, while a row at
     * dp_92 opens and reads 收起. If the needed animator is already running, the tap is ignored.
     */
    private fun startAnimal(itemView: View, openHeight: Int, closeHeight: Int, button: MaterialButton) {
        //查看展开
        if (itemView.layoutParams.height == openHeight) {
            if (closeAnimator.isRunning) {
                return
            }
            // The listener is added on each start and removed on the final frame, which sets the
            // exact target height instead of the truncated changeSize.
            closeAnimator.addUpdateListener { animation: ValueAnimator ->
                if (animation.animatedFraction >= 1) {
                    updateView(itemView, closeHeight)
                    closeAnimator.removeAllUpdateListeners()
                } else {
                    updateView(itemView)
                }
            }
            closeAnimator.start()
            button.text = "查看"
        } else {
            if (openAnimator.isRunning) {
                return
            }
            // Same pattern as closing, ending exactly at openHeight.
            openAnimator.addUpdateListener { animation: ValueAnimator ->
                if (animation.animatedFraction >= 1) {
                    updateView(itemView, openHeight)
                    openAnimator.removeAllUpdateListeners()
                } else {
                    updateView(itemView)
                }
            }
            openAnimator.start()
            button.text = "收起"
        }
    }

    private fun updateView(itemView: View, lastSize: Int = 0) {
        // lastSize 0 means follow the animated changeSize; any other value sets that exact height.
        // requestLayout makes the new height take effect.
        if (lastSize == 0) {
            itemView.layoutParams.height = changeSize.toInt()
        } else {
            itemView.layoutParams.height = lastSize
        }
        itemView.requestLayout()
    }
}
