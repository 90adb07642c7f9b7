/*
 * Holds the app's shared global state in public static fields that other classes read and write
 * directly: server URLs built once from HttpKt's base URL when the class loads, login and
 * Bluetooth connection values, and string-keyed maps, lists, queues and counters. init() gives
 * most collections new empty instances and zeroes the counters, while it clears the two queues in
 * place and sets executorRecord to null. Code that kept a reference to a map or list from before
 * init() still holds the old container, so callers should read the fields again afterwards. Fields
 * init() does not touch, such as macAddress, isConnect and backValue, keep their values through
 * it.
 */
package com.milevex.cloudmanager.user;

import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.milevex.cloudmanager.http.data.HttpKt;
import com.milevex.cloudmanager.ui.files.MyExpandableListAdapter;
import com.milevex.cloudmanager.ui.manager.view.tablayout.ZebraDeviceStateView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Every member is static, so the class is used without creating instances.
 */
public class Constant {
    //输出日志路径
    public static String uploadLogUrl = HttpKt.getBaseUrl()+"log/add";

    /**
     * Starts empty, and nothing in this class assigns it.
     */
    public static String requestSession = "";

    /**
     * Read from HttpKt once, during class initialization, so later changes there do not show up
     * here.
     */
    public static String bucket = HttpKt.getBucket();

    // With the backend setting (backend.url) the OSS endpoint is that server's host and port.
    public static String endpoint = System.getProperty("backend.url", "").isEmpty() ? "oss-cn-zhangjiakou.aliyuncs.com" : java.net.URI.create(HttpKt.getBaseUrl()).getAuthority();

    //当前连接的蓝牙的mac值
    public static String macAddress = "";

    //当前是否蓝牙连接
    public static Boolean isConnect = false;

    //解压后的文件名
    public static String blueFileName = "";

    /**
     * replace removes every "app/" in the base URL, so for a base ending in ".../app/" the
     * agreement pages resolve under the server's root path; privacy and account below follow the
     * same rule.
     */
    public static String userAgreement = HttpKt.getBaseUrl().replace("app/","")+"share.html#/agreement/index";

    public static String privacy = HttpKt.getBaseUrl().replace("app/","")+"share.html#/agreement/policy";

    public static String account = HttpKt.getBaseUrl().replace("app/","")+"share.html#/agreement/account";

    //版本号
    public static String version = "1.0.0";

    //更新内容
    public static String updateContent = "";

    //apk下载地址
    public static String downloadApkUrl = HttpKt.getBaseUrl()+"adminAppDownload";

    public static String lat = "";

    //当前的Mark值
    public static String mark = "";

    //录音路径，解压后
    public static String audioPath = "";

    //转换的文字
    public static String currentTxt = "";

    // 登录用的账号密码
    public static String user = "";
    public static String password = "";

    //扫描到的名字，用于登录之后传值
    public static String blueName = "";

    //settings上的项目id.用于跳转项目后再更改
    public static String projectId = "";

    //settings上的用户id
    public static String userId = "";

    /**
     * Like the other URL fields, this is built by plain concatenation at class load, so the base
     * URL needs a trailing slash or the two path segments run together.
     */
    public static String startRecord = HttpKt.getBaseUrl()+"record/found";

    public static String endRecord = HttpKt.getBaseUrl()+"record/end";

    public static String addDevice = HttpKt.getBaseUrl()+"equipment/add";

    public static String language = "";

    public static String industry = "";

    public static String project = "";

    //返回录音对应的id
    public static String recordId = "";

    //由于存储问题创建的录音保存条件
    public static int backValue = -10;

    /**
     * Starts at -10 like backValue, and init() resets neither of them.
     */
    public static int maxSize = -10;

    /**
     * A float with the same -10 starting value, also left alone by init().
     */
    public static float currentSize = -10;

    //当前界面的蓝牙提示控件
    public static ZebraDeviceStateView zebraDeviceStateView = null;

    public static String recordPath = "";

    //顺序还是倒序
    public static String sort = "desc";

    //置顶的view名字
    public static View topView = null;

    //录音时长,离开界面时记录
    public static String recordTime = "";

    //当前的大列表
    public static List<String> recordList = new ArrayList<String>();

    //String:第一个语音名字
    public static Map<String, Integer> recordMap = new HashMap<String, Integer>();


    /**
     * init() replaces this map with a new one rather than clearing it.
     */
    public static Map<String, String> uploadedRecordList = new HashMap<String, String>();

    //String:待合并的语音名字
    public static Map<String, String> sysnList = new HashMap<String, String>();

    public static Map<String, String> uploadingList = new HashMap<String, String>();

    //String:转码中的语音名字
    public static Map<String, String> encodingList = new HashMap<String, String>();

    public static Map<String, String> unSysnList = new HashMap<String, String>();

    public static Map<String, JSONObject> unUpload = new HashMap<String, JSONObject>();


    //String:待合并的语音名字
    public static Map<String, JSONObject> waitSysn = new HashMap<String, JSONObject>();


    //String：待转码的语音名字
    public static Map<String, JSONObject> waitEncode = new HashMap<String, JSONObject>();

    public static Map<String, String> sysnRate = new HashMap<String, String>();

    public static Map<String, String> queueMap = new HashMap<String, String>();

    //boolean:判断录音还是录完后弹窗
    public static Boolean isRecording = false;

    //boolean:判断是否转码
    public static Boolean isEncoding = false;

    //boolean:判断是否重新启动扫描
    public static Boolean isReopen = false;

    //List:判断已合并的录音
    public static List<String> sysnedList = new ArrayList<String>();

    //List:判断保存的一级列表
    public static List<MyExpandableListAdapter.ChildViewHolder> childList = new ArrayList<MyExpandableListAdapter.ChildViewHolder>();

    /**
     * Each element is its own ArrayList, so the outer list holds separate inner lists.
     */
    public static List<ArrayList<String>> lableListS = new ArrayList<ArrayList<String>>();

    //List:判断保存的第二级列表
    public static List<ArrayList<JSONArray>> secondListS = new ArrayList<ArrayList<JSONArray>>();

    //总条数
    public static int total = 0;

    //总时长
    public static int totalDuration = 0;

    /**
     * Each collection is reassigned rather than cleared, so a list or map handed to an adapter or
     * thread beforehand is not emptied by this call.
     */
    public static void init() {
        recordList = new ArrayList<String>();
        recordMap = new HashMap<String, Integer>();

        uploadedRecordList = new HashMap<String, String>();

        sysnList = new HashMap<String, String>();

        uploadingList = new HashMap<String, String>();

        encodingList = new HashMap<String, String>();

        unSysnList = new HashMap<String, String>();

        unUpload = new HashMap<String, JSONObject>();

        waitSysn = new HashMap<String, JSONObject>();

        waitEncode = new HashMap<String, JSONObject>();

        sysnRate = new HashMap<String, String>();

        queueMap = new HashMap<String, String>();

        sysnedList = new ArrayList<String>();

        childList = new ArrayList<MyExpandableListAdapter.ChildViewHolder>();

        lableListS = new ArrayList<ArrayList<String>>();

        secondListS = new ArrayList<ArrayList<JSONArray>>();

        //完成数量
        sysnFinish = 0;

        //完成数量
        encodeFinish = 0;

        //总条数
        total = 0;

        //总时长
        totalDuration = 0;

        // The queues are the only containers cleared in place, so references held elsewhere see
        // them become empty.
        encodeLoopDatas.clear();

        loopDatas.clear();

        // Set to null rather than cleared, so it ends up in the same state as at class load.
        executorRecord = null;
    }

    //完成数量
    public static int sysnFinish = 0;

    //完成数量
    public static int encodeFinish = 0;

    /**
     * Declared after init() but initialized with the class before any init() call can run, so the
     * clear() calls above never meet null; ConcurrentLinkedQueue allows offer and poll from
     * several threads without extra locking.
     */
    public static Queue<HashMap<String, String>> encodeLoopDatas = new ConcurrentLinkedQueue<>();

    public static Queue<HashMap<String, String>> loopDatas = new ConcurrentLinkedQueue<>();

    /**
     * Null whenever no entry is set, including right after init(), so readers must check for null.
     */
    public static HashMap<String, String> executorRecord = null;
}
