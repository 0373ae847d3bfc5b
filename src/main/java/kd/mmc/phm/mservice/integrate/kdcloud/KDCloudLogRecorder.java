/*
 * Records a calculation run in a phm_bizmodel_calclog row, with one entryentity line per
 * calculator node, and keeps the database copy current from a background syncher. The environment
 * callbacks create or close the row. The node callbacks add or update lines by node id. Each
 * change calls sync2DB, which wakes the run loop that onStart handed to env.runTask, and that loop
 * then writes the whole row. onFinish and onFail set isShutdown, so the loop makes a last write
 * and ends. initFail skips the syncher and saves directly.
 */
package kd.mmc.phm.mservice.integrate.kdcloud;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.consts.SysConsts;
import kd.mmc.phm.mservice.model.CalcEnv;
import kd.mmc.phm.mservice.model.IEnvStatusAware;
import kd.mmc.phm.mservice.model.INodeStatusAware;
import kd.mmc.phm.mservice.model.calculator.ICalculator;
import kd.mmc.phm.mservice.model.enums.BizModelCalcStatus;

class KDCloudLogRecorder implements INodeStatusAware, IEnvStatusAware, Runnable {

    /**
     * Set by sync2DB when a change arrives while update is writing, so the syncher writes once
     * more. It is volatile because different threads read and write it.
     */
    private volatile boolean isIgnored = false;
    /**
     * True only while update runs. While it is true, sync2DB records the change in isIgnored
     * instead of notifying.
     */
    private volatile boolean isUpdating = false;

    /**
     * The row for the current run. It stays null until onStart or initFail runs.
     */
    private DynamicObject calcLog;
    private DynamicObjectCollection entrys;
    /**
     * Maps node id to its entry line so the later node callbacks can find it. A second onPrepare
     * with the same id replaces the mapping, but both lines stay in entrys.
     */
    private HashMap<String, DynamicObject> entryMap = new HashMap<>();
    private ORM orm = ORM.create();
    /**
     * onStart clears it and onFinish or onFail sets it. run keeps looping until it is set.
     */
    private boolean isShutdown = false;
    
	@Override
	public void onStart(CalcEnv env) {
        // A row left over from an earlier run of this recorder is deleted, so only the latest
        // run's log remains.
        if (calcLog != null) {
            orm.delete(calcLog);
        }
        calcLog = orm.newDynamicObject("phm_bizmodel_calclog");
        String resId = env.getProvider().getEnvId();
        calcLog.set("bizmodel", resId);
        // calcid is built from this node's id together with the environment id.
        calcLog.set("calcid", SysConsts.createCtrlMQId(SysConsts.NODE_ID, resId));
        calcLog.set("status", BizModelCalcStatus.CALCULATING.getValue());
        calcLog.set("start_time", System.currentTimeMillis());

        entrys = calcLog.getDynamicObjectCollection("entryentity");
        entrys.clear();
        entryMap.clear();
        // The row is saved at this point so that the syncher's later orm.update calls have a
        // stored record to change.
        orm.save(new DynamicObject[]{calcLog});
        BaseDataServiceHelper.clearCache(calcLog);

        isShutdown = false;

        // The recorder itself is the syncher task. It writes only after a sync2DB notification
        // wakes it.
        env.runTask(String.format("phm - model(%s) - calc log syncher", resId), this);
	}

	@Override
	public void onFinish(CalcEnv env) {
		calcLog.set("end_time", System.currentTimeMillis());
        calcLog.set("status", BizModelCalcStatus.FINISHED.getValue());

        // Elapsed time is in minutes. For example, a run that ends 90,000 ms after start_time
        // gives 90000 / 1000 / 60 = 1.5.
        double time = (double)(System.currentTimeMillis() - calcLog.getDate("start_time").getTime()) / 1000d / 60d;
        calcLog.set("count_time", time);
        calcLog.set("progress", 100);

        // Set before sync2DB, so the woken syncher leaves its loop after this write and its final
        // update stores the closed row.
        isShutdown = true;
        sync2DB();
	}

	@Override
	public void onFail(CalcEnv env) {
		calcLog.set("end_time", System.currentTimeMillis());
        // These are the same closing steps as onFinish, except the status is CRUSHED.
        calcLog.set("status", BizModelCalcStatus.CRUSHED.getValue());

        double time = (double)(System.currentTimeMillis() - calcLog.getDate("start_time").getTime()) / 1000d / 60d;
        calcLog.set("count_time", time);
        calcLog.set("progress", 100);

        isShutdown = true;
        sync2DB();
	}

	@Override
	public void initFail(String resId, Throwable e) {
        // Builds a complete failed row for an environment that could not start. No syncher is
        // running, so the row is written directly below.
        if (calcLog != null) {
            orm.delete(calcLog);
        }
        calcLog = orm.newDynamicObject("phm_bizmodel_calclog");
        calcLog.set("bizmodel", resId);
        calcLog.set("calcid", SysConsts.createCtrlMQId(SysConsts.NODE_ID, resId));
        calcLog.set("status", BizModelCalcStatus.CALCULATING.getValue());
        calcLog.set("start_time", System.currentTimeMillis());
        calcLog.set("initdetail", getShortMessage(e));
        calcLog.set("initdetail_tag", getMessage(e));

        entrys = calcLog.getDynamicObjectCollection("entryentity");
        entrys.clear();

        calcLog.set("end_time", System.currentTimeMillis());
        calcLog.set("status", BizModelCalcStatus.CRUSHED.getValue());

        // start_time and end_time were both set just now, so count_time here is close to zero.
        double time = (double)(System.currentTimeMillis() - calcLog.getDate("start_time").getTime()) / 1000d / 60d;
        calcLog.set("count_time", time);

        // requiresNew runs the save in its own transaction, independent of any transaction the
        // caller holds.
        try (TXHandle txHandle = TX.requiresNew()) {
            // An id string of "0" is treated as a row not yet stored and is saved. Any other id is
            // updated in place.
            if ("0".equals(calcLog.getString("id"))) {
                SaveServiceHelper.save(new DynamicObject[]{calcLog});
            } else {
                SaveServiceHelper.update(calcLog);
            }
        }
        BaseDataServiceHelper.clearCache(calcLog);
	}

	@Override
	public void updateProgress(int percent) {
		// 100 is skipped here because onFinish and onFail set progress to 100 themselves when the
		// run closes.
		if(percent == 100) {
			return;
		}
		calcLog.set("progress", percent);
        sync2DB();
	}

	@Override
	public void onPrepare(ICalculator node) {
		// The new line is created from the collection's own type, added to the row, and indexed by
		// node id for the later node callbacks. This needs onStart to have set entrys first.
		DynamicObject entry = orm.newDynamicObject(entrys.getDynamicObjectType());
        entry.set("entry_status", BizModelCalcStatus.STARTED.getValue());
        entry.set("nodename", node.getId());
        entry.set("entry_starttime", System.currentTimeMillis());
        entrys.add(entry);
        entryMap.put(node.getId(), entry);

        sync2DB();
	}

	@Override
	public void onStart(ICalculator node) {
		DynamicObject entry = entryMap.get(node.getId());
        // A node that never went through onPrepare has no line and is ignored.
        if (Objects.nonNull(entry)) {
            entry.set("entry_status", BizModelCalcStatus.CALCULATING.getValue());

            sync2DB();
        }
	}

	@Override
	public void onFinish(ICalculator node) {
		DynamicObject entry = entryMap.get(node.getId());
        if (Objects.nonNull(entry)) {
            entry.set("entry_status", BizModelCalcStatus.FINISHED.getValue());
            // Node time in minutes uses the same formula as the run's count_time, measured from
            // entry_starttime.
            double time = (double)(System.currentTimeMillis() - entry.getDate("entry_starttime").getTime()) / 1000d / 60d;
            entry.set("entry_counttime", time);
            entry.set("entry_endtime", System.currentTimeMillis());

            sync2DB();
        }
	}

	@Override
	public void onFail(ICalculator node, Throwable e) {
		// Stores the short and the full error text, as initFail does for the whole run.
		DynamicObject entry = entryMap.get(node.getId());
        entry.set("entry_status", BizModelCalcStatus.CRUSHED.getValue());
        double time = (double)(System.currentTimeMillis() - entry.getDate("entry_starttime").getTime()) / 1000d / 60d;
        entry.set("entry_counttime", time);
        entry.set("entry_endtime", System.currentTimeMillis());
        entry.set("detail", getShortMessage(e));
        entry.set("detail_tag", getMessage(e));

        sync2DB();
	}

    @Override
    public void run() {
        while(!isShutdown) {

            // The class object is the monitor, so every recorder's sync2DB wakes this thread.
            synchronized (KDCloudLogRecorder.class) {

                try {
                    // A wake-up sent before this thread waits is lost, so the final one is not waited for.
                    if (!isShutdown) {
                        KDCloudLogRecorder.class.wait();
                    }

                    // Changes made during the 300 ms pause are covered by the same write.
                    Thread.sleep(300);
                } catch (Throwable e) {
                    e.printStackTrace();
                    // An interruption or any other error ends the syncher without the final update
                    // below.
                    return;
                }

                // The write repeats while sync2DB flagged a change during it, so such a change is
                // not left waiting for another notification.
                do {
                    update();
                } while(isIgnored);
            }
        }
        // A change made after the last update is written on the way out.
        update();
    }

    private void update() {
        isUpdating = true;
        // isIgnored is cleared before writing, so only changes reported during this write make the
        // loop repeat.
        isIgnored = false;

        try {
            orm.update(calcLog);
            BaseDataServiceHelper.clearCache(calcLog);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        isUpdating = false;
    }

    /**
     * During an update this only sets isIgnored. Otherwise it wakes the synchers of all recorders.
     */
    private void sync2DB() {
        if(isUpdating) {
            isIgnored = true;
            return;
        }

        synchronized (KDCloudLogRecorder.class) {
            KDCloudLogRecorder.class.notifyAll();
        }
    }

    /**
     * Returns the full stack trace text for the detail_tag fields. A null throwable gives a fixed
     * message instead.
     */
    private String getMessage(Throwable e) {
        if(e == null) {
            return "unknown error.";
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Returns a short error text for the detail fields. If the localized message is null, the
     * exception class name is used.
     */
    private String getShortMessage(Throwable e) {
        if(e == null) {
            return "unknown error.";
        }

        String message = e.getLocalizedMessage();
        if(message == null) {
            message = "exception: " + e.getClass().getName();
        }
        // The text is cut to 200 characters. For example, a 350-character message keeps characters
        // 0 to 199.
        if(message.length() > 200) {
            message = message.substring(0, 200);
        }

        return message;
    }
}
