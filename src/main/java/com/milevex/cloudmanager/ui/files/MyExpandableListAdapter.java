/*
 * Feeds an expandable list whose group rows show a title with an up or down arrow and whose child
 * rows turn a "summary&indicators" string into score counters and a two-page pager that cannot be
 * swiped. The first page's visual depends on how many first-level indicators there are: a list for
 * more than eight, a radar chart for three to eight, circular progress bars for one or two, and an
 * empty view for none. The second page lists the kpi entries of one indicator. Progress-bar taps
 * fill that page directly. For the radar and list pages, labels and kpi arrays are kept per group
 * so that the inner receiver can match a local broadcast carrying a title and a group position.
 * The constructor registers the receiver, and unregisterReceiver must remove it.
 */
package com.milevex.cloudmanager.ui.files;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.milevex.cloudmanager.R;
import com.milevex.cloudmanager.ui.files.data.secondNorm;
import com.milevex.cloudmanager.ui.files.ui.GuidePageAdapter;
import com.milevex.cloudmanager.ui.files.ui.SecondNormAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class MyExpandableListAdapter implements ExpandableListAdapter {

    /**
     * Held as a field because the same instance must be passed to both registerReceiver and
     * unregisterReceiver.
     */
    private localReceiver localReceiver=new localReceiver();
    // This adapter's rows by group position (each group has one child): the holder last bound for
    // the group and its chart's labels and kpi arrays, so the position a chart broadcasts finds its
    // own row.
    private final HashMap<Integer, ChildViewHolder> childList = new HashMap<>();
    /**
     * initRadarView and initFirstNormView write this map together with secondListS. Index n of a
     * group's label list names the kpi array at index n of that group's list, and the receiver
     * relies on this alignment.
     */
    private final HashMap<Integer, ArrayList<String>> lableListS = new HashMap<>();
    private final HashMap<Integer, ArrayList<JSONArray>> secondListS = new HashMap<>();
    private Context context;
    private ArrayList<String> group;
    /**
     * These two fields hold the holder of the row currently being bound and are overwritten on
     * every getGroupView or getChildView call. Only childList keeps holders beyond a single bind.
     */
    private ChildViewHolder childViewHolder;
    private GroupViewHolder groupViewHolder;
    private ArrayList<ArrayList<String>> child;
    /**
     * child.get(i) holds the strings for group i, so child needs at least as many entries as
     * group. The receiver is registered on the given context under the same action that onReceive
     * checks.
     */
    public MyExpandableListAdapter(ArrayList<String> group, ArrayList<ArrayList<String>> child,Context context) {
        this.group = group;
        this.child = child;
        this.context=context;
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.milevex.cloudmanager.LOCAL_BROADCAST");
        localBroadcastManager.registerReceiver(localReceiver,intentFilter);

    }

    /** Takes the receiver off; the screen calls it when it replaces this adapter or goes. */
    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(localReceiver);
    }

    /**
     * Observers are dropped, so the list is never told when group or child change afterwards.
     * Showing new data takes a new adapter.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

    }

    @Override
    public int getGroupCount() {
        return group.size();
    }

    @Override
    public int getChildrenCount(int i) {
        return child.get(i).size();
    }

    @Override
    public Object getGroup(int i) {
        return group.get(i);
    }

    @Override
    public Object getChild(int i, int i1) {
        return child.get(i).get(i1);
    }

    @Override
    public long getGroupId(int i) {
        return i;
    }

    /**
     * Ids are plain positions, and a child's id is only its index within its group. Children in
     * different groups therefore share ids.
     */
    @Override
    public long getChildId(int i, int i1) {
        return i1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
        // A recycled row keeps its holder in the view tag, so the findViewById lookups run only
        // when a row is first inflated.
        if(view==null){
            view= LayoutInflater.from(context).inflate(R.layout.result_level1_list,null);
            groupViewHolder =new GroupViewHolder();
            groupViewHolder.tv_group=(TextView) view.findViewById(R.id.tv_group);
            groupViewHolder.tv_image=(ImageView) view.findViewById(R.id.tv_image);
            view.setTag(groupViewHolder);
        }else {
            groupViewHolder = (GroupViewHolder) view.getTag();
        }
        // b is the expanded flag: an expanded group shows the up arrow and a collapsed one shows
        // the down arrow.
        if(b){
            groupViewHolder.tv_image.setBackgroundResource(R.drawable.arrow_up);

        }else{
            groupViewHolder.tv_image.setBackgroundResource(R.drawable.arrow_down);
        }

        groupViewHolder.tv_group.setText(group.get(i));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean b, View view, ViewGroup viewGroup) {
        if(view==null){
            view= LayoutInflater.from(context).inflate(R.layout.result_level2_list,null);
            childViewHolder =new ChildViewHolder();
            childViewHolder.tv_child=(TextView) view.findViewById(R.id.qualityScore);
            childViewHolder.recordNum=view.findViewById(R.id.recordNum);
            childViewHolder.recordDayNum=view.findViewById(R.id.recordDayNum);
            childViewHolder.recordTime=view.findViewById(R.id.recordTime);
            childViewHolder.recordTimeBalance=view.findViewById(R.id.recordTimeBalance);
            childViewHolder.pager=(NoSwipeViewPager)view.findViewById(R.id.pager);
            childViewHolder.pager.setCanSwipe(false);
            view.setTag(childViewHolder);

        }else {
            childViewHolder = (ChildViewHolder)view.getTag();
        }
        // Replaces any earlier holder stored for this group, so the receiver drives the row most
        // recently bound for it.
        childList.put(groupPosition, childViewHolder);

//        初始化childlistview的数据
        String childText = child.get(groupPosition).get(childPosition);

        // The text before the first '&' must be a JSON object and the text after it a JSON array.
        // Text with no '&' makes index 1 throw before anything is shown.
        JSONObject summaryJson = JSON.parseObject(childText.split("&")[0]);
        JSONArray FirstNormJson = JSON.parseArray(childText.split("&")[1]);

        childViewHolder.tv_child.setText(summaryJson.getString("record_kpi_score"));
        childViewHolder.recordNum.setText(summaryJson.getString("record_count"));
        childViewHolder.recordDayNum.setText(summaryJson.getString("day_count"));
        childViewHolder.recordTime.setText(summaryJson.getString("record_time"));
        // The average time is shown with a unit suffix appended to the raw string.
        childViewHolder.recordTimeBalance.setText(summaryJson.getString("record_time_avg") + "分钟");
        // Only JSONException is caught here. Other parse errors in initChild propagate out of
        // getChildView. The charts carry the group position, which picks this row.
        try {
            initChild(childViewHolder,FirstNormJson,groupPosition);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Every bind builds fresh page views and a new pager adapter. For example, a size of 9 gives
     * the list, 8 or 3 give the radar, 2 or 1 give progress bars, and 0 gives the empty view.
     */
    private void initChild(ChildViewHolder childViewHolder, JSONArray firstNormJson, int i) throws JSONException {

        ArrayList<View> pagerTab = new ArrayList<>();

        if (firstNormJson.size() > 8) {
            View inflate = View.inflate(context, R.layout.personal_first_norm_view, null);
            pagerTab.add(inflate);
            // The first page is added before addSecondPage so that the overview sits at index 0
            // and the kpi page at index 1. The list can still be filled afterwards because the
            // pager holds the same view objects.
            addSecondPage(childViewHolder, pagerTab,i);
            RecyclerView personalFirstRV = (RecyclerView) inflate.findViewById(R.id.personalFirstRV);
            personalFirstRV.setOverScrollMode(View.OVER_SCROLL_NEVER);
            initFirstNormView(firstNormJson,i,personalFirstRV);
        } else if (2 < firstNormJson.size() && firstNormJson.size() <= 8) {
            View inflate = View.inflate(context, R.layout.personal_radar_view, null);
            pagerTab.add(inflate);
            addSecondPage(childViewHolder, pagerTab, i);
            // The radar view receives labels and scores. Its KPI arrays are kept by group for the
            // receiver.
            initRadarView(firstNormJson, (MyRadarChart) inflate.findViewById(R.id.personalRadarChartView), i);

        } else if(firstNormJson.size() <= 2&&firstNormJson.size() >0){
            initCircleProgressView(firstNormJson, pagerTab, childViewHolder,i);
        }
        else {
            View inflate1 = View.inflate(context, R.layout.personal_empty_view, null);
            pagerTab.add(inflate1);
            addSecondPage(childViewHolder, pagerTab, i);
        }

    }

    /**
     * Appends the kpi page as the last page and installs a new GuidePageAdapter over the whole
     * list. It must be called once, after the first page is already in pagerTab.
     */
    private void addSecondPage(ChildViewHolder childViewHolder, ArrayList<View> pagerTab,int i) {
        View inflate2 = View.inflate(context, R.layout.personal_recycle_view, null);
        pagerTab.add(inflate2);

        GuidePageAdapter guideAdapter = new GuidePageAdapter(pagerTab);
        childViewHolder.pager.setAdapter(guideAdapter);
        ImageButton back_button = (ImageButton) inflate2.findViewById(R.id.back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns this row's pager to the overview.
                childViewHolder.pager.setCurrentItem(0);
            }
        });
    }

    //    圆形进度条
    private void initCircleProgressView(JSONArray firstNormJson, ArrayList<View> pagerTab, ChildViewHolder childViewHolder,int i) throws JSONException {
        // The caller only passes arrays of size 1 or 2, so these two branches cover every call.
        if (firstNormJson.size() ==2) {
            View inflate = View.inflate(context, R.layout.personal_circleprogress_two_view, null);
            pagerTab.add(inflate);
            addSecondPage(childViewHolder, pagerTab, i);
            CircleProgress cp_bar1 = (CircleProgress) inflate.findViewById(R.id.circle_progress_bar1);
            CircleProgress cp_bar2 = (CircleProgress) inflate.findViewById(R.id.circle_progress_bar2);
            JSONObject model1= firstNormJson.getJSONObject(0);
            cp_bar1.setUnit(model1.getString("model_name"));
            // model_score is parsed as a number. A non-numeric value throws NumberFormatException,
            // which is not a JSONException and escapes getChildView.
            cp_bar1.setValue(Float.parseFloat(model1.getString("model_score")));
            JSONObject model2 = firstNormJson.getJSONObject(1);
            cp_bar2.setUnit(model2.getString("model_name"));
            cp_bar2.setValue(Float.parseFloat(model2.getString("model_score")));


            cp_bar1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    childViewHolder.pager.setCurrentItem(1);
                    // The pager's second child view is taken as the kpi page, and its title and
                    // list are then filled from this indicator's "kpi" array.
                    View pagerTabView = childViewHolder.pager.getChildAt(1);
                    String titleString = null;
                    try {
                        titleString = model1.getString("model_name");
                        JSONArray secondJsonAll = model1.getJSONArray("kpi");
                        initNormView(pagerTabView, titleString, secondJsonAll,i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Same as the first bar but for the second indicator, so each bar opens the kpi list
            // of its own entry.
            cp_bar2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    childViewHolder.pager.setCurrentItem(1);
                    View pagerTabView = childViewHolder.pager.getChildAt(1);
                    String titleString = null;
                    try {
                        titleString = model2.getString("model_name");
                        JSONArray secondJsonAll = model2.getJSONArray("kpi");
                        initNormView(pagerTabView, titleString, secondJsonAll,i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } else if(firstNormJson.size() == 1) {
            View inflate2 = View.inflate(context, R.layout.personal_circleprogress_one_view, null);
            pagerTab.add(inflate2);
            addSecondPage(childViewHolder, pagerTab,i);
            CircleProgress cp_bar3 = (CircleProgress) inflate2.findViewById(R.id.circle_progress_bar3);

            JSONObject model3 = firstNormJson.getJSONObject(0);
            cp_bar3.setUnit(model3.getString("model_name"));
            cp_bar3.setValue(Float.parseFloat(model3.getString("model_score")));

            // With a single indicator, tapping its bar opens that indicator's kpi list on page 1
            // in the same way.
            cp_bar3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    childViewHolder.pager.setCurrentItem(1);
                    View pagerTabView = childViewHolder.pager.getChildAt(1);
                    String titleString = null;
                    try {
                        titleString = model3.getString("model_name");
                        JSONArray secondJsonAll = model3.getJSONArray("kpi");
                        initNormView(pagerTabView, titleString, secondJsonAll,i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }


    }
    //初始化雷达图
    private void initRadarView(JSONArray firstNormJson, MyRadarChart myRadarChart, int i) throws JSONException {
        // Builds three parallel lists in array order. For example, [{model_name:A,
        // model_score:"80", kpi:[…]}, {model_name:B, …}] gives labels [A, B], scores [80.0, …] and
        // the two kpi arrays. Rebinding the group overwrites the stored entries.
        ArrayList<String> lableList = new ArrayList<>();
        LinkedList<Double> scoreList = new LinkedList<>();
        ArrayList<JSONArray> secondList = new ArrayList<>();
        for (int m = 0; m < firstNormJson.size(); m++) {
            JSONObject model1 = firstNormJson.getJSONObject(m);
            lableList.add(model1.getString("model_name"));
            scoreList.add(Double.parseDouble(model1.getString("model_score")));
            secondList.add(model1.getJSONArray("kpi"));
        }
        //存储各分类
        lableListS.put(i, lableList);
        //存储分类的kpi信息
        secondListS.put(i, secondList);
        myRadarChart.setPosition(i);
        myRadarChart.setLableList(lableList);
        myRadarChart.setDataList(scoreList);
    }

    //    一级指标recycleview视图
    private void initFirstNormView(JSONArray FirstNormJson, int i, RecyclerView personalFirstRV) throws JSONException {
        // Fills the overview list for more than eight indicators. It also stores labels and kpi
        // arrays per group in the same maps and the same order as initRadarView, so the receiver
        // handles both views alike.
        ArrayList<String> tempStr = new ArrayList<>();
        //存储二级指标字符串
        ArrayList<JSONArray> temDate = new ArrayList<>();
        personalFirstRV.setLayoutManager(new LinearLayoutManager(context));
        ArrayList<SecondNormAdapter.DataItem> data = new ArrayList<>();
        for (int j = 0; j < FirstNormJson.size(); j++) {
            JSONObject jsonObjecD1 = FirstNormJson.getJSONObject(j);
            tempStr.add(jsonObjecD1.getString("model_name"));
            temDate.add(jsonObjecD1.getJSONArray("kpi"));
            // Overview entries are tagged "first" together with the group position. The detail
            // entries built in initNormView are tagged "second".
            secondNorm secondNormA = new secondNorm("first", i, jsonObjecD1.getString("model_name"),
                    jsonObjecD1.getString("model_score"));
            data.add(new SecondNormAdapter.DataItem.Item(secondNormA));


        }
        lableListS.put(i, tempStr);
        secondListS.put(i, temDate);
        // Three empty-text entries follow the indicator items, in the same order that initNormView
        // uses.
        data.add(new SecondNormAdapter.DataItem.Footer(""));
        data.add(new SecondNormAdapter.DataItem.Bottom(""));
        data.add(new SecondNormAdapter.DataItem.Header(""));

        personalFirstRV.setAdapter(new SecondNormAdapter(context,data));
        // A new SecondNormAdapter is created on every bind.
        personalFirstRV.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onGroupExpanded(int i) {

    }

    @Override
    public void onGroupCollapsed(int i) {

    }

    /**
     * Every group and child reports the same combined id of 0.
     */
    @Override
    public long getCombinedChildId(long l, long l1) {
        return 0;
    }

    @Override
    public long getCombinedGroupId(long l) {
        return 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Reports non-empty even when group has no entries.
        return false;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    class GroupViewHolder{
        TextView tv_group;
        ImageView tv_image;
    }

    /**
     * Swiping is disabled when the row is created, so pages change only through setCurrentItem
     * calls from the bars, the back button and the receiver.
     */
    public class ChildViewHolder{
        TextView tv_child;
        TextView recordNum ;
        TextView recordDayNum;
        TextView recordTime ;
        TextView recordTimeBalance;
        NoSwipeViewPager pager;
    }


    /**
     * Registered once per adapter and shared by all groups. It uses the group position from the
     * intent to pick one row out of childList, lableListS and secondListS.
     */
    public class localReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // "cTitle" carries the clicked label and "position" the group of the chart, defaulting
            // to 0. With no title, or one that this row's chart does not show (another screen's
            // chart), nothing changes.
            if (!action.equals("com.milevex.cloudmanager.LOCAL_BROADCAST")){return;}
            String clickedTitle = intent.getStringExtra("cTitle");
            int position = intent.getIntExtra("position", 0);
            if (clickedTitle==null || lableListS.get(position)==null || !lableListS.get(position).contains(clickedTitle)){
                return;
            }else {
                // The pager switches to page 1 before the kpi page is filled; an error while
                // filling it is swallowed and the page keeps its old content.
                childList.get(position).pager.setCurrentItem(1);
                View pagerTabView = childList.get(position).pager.getChildAt(1);
                try {
                    // indexOf returns the first match, so with duplicate labels the first one's
                    // kpi array is shown. For example, with labels [A, B, A] a click on "A" opens
                    // index 0.
                    initNormView(pagerTabView, lableListS.get(position).get(lableListS.get(position).indexOf(clickedTitle)),
                            secondListS.get(position).get(lableListS.get(position).indexOf(clickedTitle)),position);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Every caller passes a kpi array together with the group position, under the names
     * firstNormJson and childPosition. Each entry becomes a "second" item with its kpi_name and
     * kpi_score, and the title names the indicator.
     */
    private void initNormView(View pagerTabView, String title, JSONArray firstNormJson,int childPosition) throws JSONException {
        ArrayList<SecondNormAdapter.DataItem> data = new ArrayList<>();
        RecyclerView personalRV =  pagerTabView.findViewById(R.id.personalRV);
        personalRV.setOverScrollMode(View.OVER_SCROLL_NEVER);
        TextView title_textView =  pagerTabView.findViewById(R.id.title_textView);
        personalRV.setLayoutManager(new LinearLayoutManager(context));
        data.clear();
        title_textView.setText(title);
        for (int k = 0; k < firstNormJson.size(); k++) {
            // Each element is serialised and parsed again, so any element whose text is a JSON
            // object is accepted. A missing kpi_name or kpi_score yields a null field rather than
            // an error.
            JSONObject kpiJson = new JSONObject(JSONObject.parseObject(firstNormJson.get(k).toString()));

            secondNorm secondNormB = new secondNorm("second",childPosition,kpiJson.getString("kpi_name"),kpiJson.getString("kpi_score"));
            data.add(new SecondNormAdapter.DataItem.Item(secondNormB));


        }
        data.add(new SecondNormAdapter.DataItem.Footer(""));
        data.add(new SecondNormAdapter.DataItem.Bottom(""));
        data.add(new SecondNormAdapter.DataItem.Header(""));
        // The kpi list is rebuilt from scratch each time a bar is tapped or a broadcast is
        // handled.
        personalRV.setAdapter(new SecondNormAdapter(context,data));
        personalRV.getAdapter().notifyDataSetChanged();
    }


}
