/*
 * Periodically reports charging state and refreshes a widget, rescheduling itself on the main
 * looper. start runs updateSchedule once on TaskExecutor. Each run sends the scheduled-charging
 * state and a schedule-charging registration with the stored JWT, redraws a widget, and posts a
 * main-looper callback. That callback hands tick back to TaskExecutor after a delay taken from the
 * energy peak window. The chain repeats until stop removes the pending callback. A static running
 * flag blocks a second start, and every run reuses the context saved by start.
 */
package com.valneria.mobile_phone.lamembers.utils.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.charging.ChargeReporter;
import com.valneria.mobile_phone.lamembers.charging.ScheduledChargingSender;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.config.TaskExecutor;
import com.valneria.mobile_phone.lamembers.support.Logger;
import com.valneria.mobile_phone.lamembers.support.PreferenceHelper;
import com.valneria.mobile_phone.lamembers.widget.WebWidgetProviderDiscover;

import java.util.Calendar;

public class ChargingScheduleUpdater {
	private static Runnable runnable;
	private static Handler handler;
	private static Context context;
	/**
	 * Set by start and cleared only by stop, which needs a handler to exist; it blocks a second
	 * start while the chain runs.
	 */
	private static boolean running = false;

	static void tick() {
		updateSchedule();
	}

	public static void start(final Context context) {
		Logger.logInfo("Start ScheduleCharging update:");
		if (running) {
			Logger.logInfo("ScheduleCharging update is already runnning.");
			return;
		}
		running = true;
		ChargingScheduleUpdater.context = context;

		TaskExecutor.getInstance().execute(ChargingScheduleUpdater::updateSchedule);
	}

	public static void stop() {
		if (handler != null) {
			handler.removeCallbacks(runnable);
			handler = null;
			runnable = null;
			running = false;
		}
	}

	private static void updateSchedule() {
		Logger.logInfo("ScheduleCharging update:");

		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		// Minutes since midnight, e.g. 14:35 gives 14 * 60 + 35 = 875.
		int now = hour * 60 + minute;

		// 標準状態送信
		ScheduledChargingSender sender = new ScheduledChargingSender();
		sender.updateScheduleCharging(AppConfig.getBaseUrl());

		//　充電状態送信
		ChargeReporter chargeReporter = new ChargeReporter();
		String token = PreferenceHelper.getJwt(AtFwebSiteApplication.getInstance());
		chargeReporter.registerSetScheduleCharging(AppConfig.getBaseUrl(), token);

		WebWidgetProviderDiscover.requestUpdate(context, WebWidgetProviderDiscover.getActivity2Position());

		// Widget 2's step text is refreshed only when preferences record that widget as touched.
		if (PreferenceHelper.getWidgetTouched(AtFwebSiteApplication.getInstance(), 2)) {
			// A negative step count (todaysStepCount) is shown as 0.
			if (0 > AppConfig.todaysStepCount) {
				WidgetUpdater.updateStepCountText(2, 0, false);
			} else {
				WidgetUpdater.updateStepCountText(2, (int) AppConfig.todaysStepCount, false);
			}
		}

		// Example with now = 600 (10:00), so pollingStart = 615. If energyPeakStartMinutes = 720,
		// the delay is 105 min. If energyPeakStartMinutes = 300 and energyPeakEndMinutes = 60, the
		// delay is 1440 - 615 + 300 = 1125 min. Otherwise the delay is 15 min.
		int pollingStart = now + 15;
		int delayMin;
		if (AppConfig.energyPeakStartMinutes > pollingStart) {
			delayMin = AppConfig.energyPeakStartMinutes - pollingStart;            // 次の時刻
		} else {
			if (AppConfig.energyPeakEndMinutes <= pollingStart) {
				delayMin = (24 * 60 - pollingStart) + AppConfig.energyPeakStartMinutes; // 次の日の時刻
			} else {
				delayMin = pollingStart - now; // 現在からのインターバル
			}
		}

		// Each run replaces handler and runnable, so stop cancels only the most recently posted
		// callback.
		handler = new Handler(Looper.getMainLooper());
		runnable = new Runnable() {
			@Override
			public void run() {
				Logger.logInfo("updateWorker run");
				// The requests leave the main looper, where network access is refused.
				TaskExecutor.getInstance().execute(ChargingScheduleUpdater::tick);
			}
		};
		if (handler != null && runnable != null) {
			Logger.logInfo("ScheduleCharging:postDelayed next update.:" + delayMin + "[min]");
			// The product is an int before widening; the 1125 min example gives 67,500,000 ms,
			// well inside int range.
			long delayMs = delayMin * 60 * 1000;
			handler.postDelayed(runnable, delayMs);
		}
	}
}
