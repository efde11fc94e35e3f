/*
 * Turns today's step total and an array of 15-minute step counts into shared AppConfig values:
 * goal flags, the busiest window of up to three slots with start and end labels, and the update
 * time. updateStepCountText fills the app-side fields. updateStepCountTextForWidget fills the
 * widget copies and then pushes the total to each widget whose touched preference is set.
 * checkStepCountChanged compares current values with the last-sent ones also held in AppConfig.
 */
package com.valneria.mobile_phone.lamembers.support;

import android.app.Application;
import android.content.Context;

import com.valneria.mobile_phone.lamembers.AtFwebSiteApplication;
import com.valneria.mobile_phone.lamembers.config.AppConfig;
import com.valneria.mobile_phone.lamembers.utils.update.WidgetUpdater;

import java.util.Arrays;
import java.util.Calendar;

public class StepCountUpdater {
    /**
     * History index i covers minutes i*15 to (i+1)*15 from midnight; a null history leaves the
     * eco-walk labels and steps untouched but still stamps the time and refreshes widgets.
     */
    public static void updateStepCountTextForWidget(long stepCount,long[] stepCountHistory) {
        Logger.logInfo("requestUpdateStepCountText execution");
        Application mApplication = AtFwebSiteApplication.getInstance();
        Logger.logInfo("stepCount:" + stepCount);
        Logger.logInfo("stepCountHistory:" + Arrays.toString(stepCountHistory));
        AppConfig.todaysStepCount = stepCount;
        // Cleared up front so a null history leaves the widget goal flag false.
        AppConfig.widgetEcoWalkGoalReached = false;
        //check 24 hour start and end
        String dailyStartLabel = "00:00";
        String dailyIntervalLabel = "00:15";
        int dailyMaxSteps = 0;
        if (stepCountHistory != null) {
            // find the three consecutive 15-minute slots with the most steps
            for (int i = 0; i < stepCountHistory.length; i++) {
                int totalSteps = 0;
                int slotCount = 0;

                // Sums slot i and at most two slots before it; near the array start fewer exist,
                // so i=0 sums one slot and i=1 sums two.
                for (int j = i; j >= 0 && slotCount < 3; j--, slotCount++) {
                    totalSteps += stepCountHistory[j];
                }

                // The strict comparison keeps the earliest window on ties, and an all-zero history
                // keeps the defaults "00:00" to "00:15" with 0 steps.
                if (totalSteps > dailyMaxSteps) {
                    dailyMaxSteps = totalSteps;
                    int endMinutes = (i + 1) * 15;

                    dailyIntervalLabel = String.format("%02d", endMinutes / 60) + ":" + String.format("%02d", endMinutes % 60);
                    //if i < 2 then to start 0
                    int start = (i - 3) + 1;
                    if (start < 0) {
                        start = 0;
                    }
                    int startMinutes = start * 15;
                    dailyStartLabel = String.format("%02d", startMinutes / 60) + ":" + String.format("%02d", startMinutes % 60);
                }
            }
            AppConfig.ecoWalkStartTime    = dailyStartLabel;
            AppConfig.ecoWalkEndTime = dailyIntervalLabel;
            AppConfig.widgetEcoWalkSteps = dailyMaxSteps;
            AppConfig.ecoWalkSteps  = AppConfig.widgetEcoWalkSteps;
            // A window of 2000 or more steps marks the widget eco-walk goal as reached.
            if (2000 <= AppConfig.widgetEcoWalkSteps) {
                AppConfig.widgetEcoWalkGoalReached = true;
            } else {
                AppConfig.widgetEcoWalkGoalReached = false;
            }
            Logger.logInfo("eco_walk_steps_widget_4x5:" + AppConfig.widgetEcoWalkSteps);
        }
        AppConfig.stepCountTime = Calendar.getInstance();
        updateStepCountTextArea(mApplication,stepCount,false);
     }
    public static void updateStepCountText(long stepCount,long[] stepCountHistory) {
        Logger.logInfo("requestUpdateStepCountText execution");
        Logger.logInfo("stepCount:" + stepCount);
        Logger.logInfo("stepCountHistory:" + Arrays.toString(stepCountHistory));
        AppConfig.todaysStepCount = stepCount;
        // Scales the total linearly and truncates: 10000 steps gives 10000*0.7/1000*130 = 910.
        AppConfig.selectedWidgetSize = (int) ((AppConfig.todaysStepCount * 0.7)/1000*130);
        // The flag is set from 2000 steps and up; reached8000Steps below uses 8000.
        if (2000L > AppConfig.todaysStepCount) {
            AppConfig.reached2000Steps = false;
        } else {
            AppConfig.reached2000Steps = true;
        }
        if (8000L > AppConfig.todaysStepCount) {
            AppConfig.reached8000Steps = false;
        } else {
            AppConfig.reached8000Steps = true;
        }
        AppConfig.ecoWalkGoalReached = false;
        //check 24 hour start and end
        String dailyStartLabel = "00:00";
        String dailyIntervalLabel = "00:15";
        int dailyMaxSteps = 0;
        // Same window search as the widget method, but it writes the app-side eco-walk fields.
        if (stepCountHistory != null) {
            // find the three consecutive 15-minute slots with the most steps
            for (int i = 0; i < stepCountHistory.length; i++) {
                int totalSteps = 0;
                int slotCount = 0;

                for (int j = i; j >= 0 && slotCount < 3; j--, slotCount++) {
                    totalSteps += stepCountHistory[j];
                }

                if (totalSteps > dailyMaxSteps) {
                    dailyMaxSteps = totalSteps;
                    int endMinutes = (i + 1) * 15;

                    dailyIntervalLabel = String.format("%02d", endMinutes / 60) + ":" + String.format("%02d", endMinutes % 60);
                    //if i < 2 then to start 0
                    int start = (i - 3) + 1;
                    if (start < 0) {
                        start = 0;
                    }
                    int startMinutes = start * 15;
                    dailyStartLabel = String.format("%02d", startMinutes / 60) + ":" + String.format("%02d", startMinutes % 60);
                }
            }
            AppConfig.ecoWalkStartTime    = dailyStartLabel;
            AppConfig.ecoWalkEndTime = dailyIntervalLabel;
            AppConfig.ecoWalkSteps = dailyMaxSteps;
            if (2000L <= AppConfig.ecoWalkSteps) {
                AppConfig.ecoWalkGoalReached = true;
            } else {
                AppConfig.ecoWalkGoalReached = false;
            }
            Logger.logInfo("eco_walk_steps:" + AppConfig.ecoWalkSteps +
                    "(" + AppConfig.ecoWalkStartTime + " - " + AppConfig.ecoWalkEndTime + ")");
        }
        // Compared with sentStepCountTime in checkStepCountChanged to detect a change of day.
        AppConfig.stepCountTime = Calendar.getInstance();
    }

    /**
     * Compares in order the day, the total, the 2000 and 8000 flags and the eco-walk flag with
     * their last-sent values, returning at the first difference; the day check runs only when both
     * timestamps exist.
     */
    public static void checkStepCountChanged() {
        // check day change
        if (AppConfig.stepCountTime != null && AppConfig.sentStepCountTime != null) {
            if ((AppConfig.stepCountTime.get(Calendar.YEAR) != AppConfig.sentStepCountTime.get(Calendar.YEAR))
                    || (AppConfig.stepCountTime.get(Calendar.MONTH) != AppConfig.sentStepCountTime.get(Calendar.MONTH))
                    || (AppConfig.stepCountTime.get(Calendar.DATE) != AppConfig.sentStepCountTime.get(Calendar.DATE))) {
                return;
            }
        }

        if (AppConfig.todaysStepCount != AppConfig.sentStepCount) {
            return;
        }

        if (AppConfig.reached2000Steps != AppConfig.sentReached2000Steps) {
            return;
        }

        if (AppConfig.reached8000Steps != AppConfig.sentReached8000Steps) {
            return;
        }

        if (AppConfig.ecoWalkGoalReached != AppConfig.sentEcoWalkGoalReached) {
            return;
        }
    }
    /**
     * Refreshes widget indices 0, 1 and 2 independently, each only if its touched preference is
     * set; Math.toIntExact throws ArithmeticException when the count exceeds the int range.
     */
    private static void updateStepCountTextArea(Context mContext,long newStepCount,boolean isChangeStepGoal) {
        Logger.logInfo("updateStepCountTextArea execute");
        if(PreferenceHelper.getWidgetTouched(AtFwebSiteApplication.getInstance(), 0)) {
            WidgetUpdater.updateStepCountText(0, Math.toIntExact(newStepCount), isChangeStepGoal);
        }
        if(PreferenceHelper.getWidgetTouched(AtFwebSiteApplication.getInstance(), 1)) {
            WidgetUpdater.updateStepCountText(1, Math.toIntExact(newStepCount), isChangeStepGoal);
        }
        if(PreferenceHelper.getWidgetTouched(AtFwebSiteApplication.getInstance(), 2)) {
            WidgetUpdater.updateStepCountText(2, Math.toIntExact(newStepCount), isChangeStepGoal);
        }
    }
}
