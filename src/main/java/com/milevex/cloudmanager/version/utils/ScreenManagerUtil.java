/*
 * Keeps a process-wide stack of activities, shared through a lazily created singleton, so callers
 * can push, pop and finish several at once. The stack is static and is created by the first
 * pushActivity call; until then currentActivity returns null.
 */
package com.milevex.cloudmanager.version.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * 管理该应用程序打开的所有页面
 */
public class ScreenManagerUtil {

    private static Stack<Activity> activityStack; //页面栈
    private static ScreenManagerUtil instance;


    private ScreenManagerUtil() {

    }

    //单一实例
    public static ScreenManagerUtil getScreenManager() {
        if (instance == null) {
            instance = new ScreenManagerUtil();
        }
        return instance;
    }

    //将指定Activity移出栈
    public void popActivity(Activity activity) {
        if (activity != null) {
            // Stack.remove drops only the first equal entry. It expects the stack to have been
            // created by pushActivity.
            activityStack.remove(activity);
        }
    }

    //获得当前栈顶Activity
    public Activity currentActivity() {
        Activity activity = null;
        if (activityStack != null && !activityStack.empty()) {
            // pushActivity appends with add, so the last element is the most recently pushed
            // activity.
            activity = activityStack.lastElement();
        }
        return activity;
    }

    //将当前Activity推入栈中
    public void pushActivity(Activity activity) {
        if (activityStack == null) {
            activityStack = new Stack<Activity>();
        }
        activityStack.add(activity);
    }


    /**
     * 关闭除了指定activity以外的全部activity 如果cls不存在于栈中，则栈全部清空
     */
    public void popAllActivityExceptOne(Class cls) {
        // Finishes activities from the top down until the top is exactly of class cls, with no
        // subclass match. For example, with stack A,B,C and cls B, it finishes C and stops,
        // leaving A and B.
        while (true) {
            Activity activity = currentActivity();
            if (activity == null) {
                break;
            }
            if (activity.getClass().equals(cls)) {
                break;
            }
            activity.finish();
            popActivity(activity);
        }
    }

    //退出栈中所有Activity
    public void exit() {
        while (true) {
            Activity activity = currentActivity();
            if (activity == null) {
                break;
            }
            activity.finish();

            popActivity(activity);
        }

        // Terminates the process with status 0 once every activity on the stack has been finished.
        System.exit(0);
    }


}
