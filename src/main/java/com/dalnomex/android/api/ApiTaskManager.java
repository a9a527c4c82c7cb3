/*
 * Groups running GetDataTask instances under a caller-chosen key so that every task for that key
 * can be cancelled at once. Keys are held weakly by the WeakHashMap and tasks through
 * WeakReference, so registering a task keeps neither the key nor the task alive.
 */
package com.dalnomex.android.api;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class ApiTaskManager {

    private WeakHashMap<Object, List<WeakReference<ApiHttpManager.GetDataTask>>> mTaskMap;

    public void addTask(Object dataId, ApiHttpManager.GetDataTask task) {
        // A null key is ignored, so such a task is never tracked.
        if (dataId != null) {
            if (getTaskMap().containsKey(dataId))
                getTaskMap().get(dataId).add(new WeakReference<ApiHttpManager.GetDataTask>(task));
            else {
                List<WeakReference<ApiHttpManager.GetDataTask>> taskList = new ArrayList<WeakReference<ApiHttpManager.GetDataTask>>();
                taskList.add(new WeakReference<ApiHttpManager.GetDataTask>(task));
                getTaskMap().put(dataId, taskList);
            }
        }
    }

    public void cancelTasks(Object dataId) {
        List<WeakReference<ApiHttpManager.GetDataTask>> taskList = getTaskMap().get(dataId);

        if (taskList != null) {
            // Walks backwards so that removing by index does not shift entries still to be
            // visited; cleared references are dropped and live tasks are cancelled with
            // interruption.
            for (int i = taskList.size()-1; i >= 0; i--) {
                if (taskList.get(i).get() == null) {
                    taskList.remove(i);
                }
                else {
                    taskList.get(i).get().cancel(true);
                    taskList.remove(i);
                }
            }
        }

        // The key is removed even when no list was stored for it.
        getTaskMap().remove(dataId);
    }

    private WeakHashMap<Object, List<WeakReference<ApiHttpManager.GetDataTask>>> getTaskMap() {
        if (mTaskMap == null)
            mTaskMap = new WeakHashMap<Object, List<WeakReference<ApiHttpManager.GetDataTask>>>();

        return mTaskMap;
    }
}
