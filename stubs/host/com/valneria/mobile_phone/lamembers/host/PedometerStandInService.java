// Stand-in for another app's pedometer service (no registry serves it): a plain Service whose
// binder answers IPedometerService from step counts the run sets, per day and 15-minute slot.
package com.valneria.mobile_phone.lamembers.host;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import pedometer.service.remote.aidl.DailyData;
import pedometer.service.remote.aidl.IPedometerService;

public class PedometerStandInService extends Service {
    /** The data kind getDailyData answers with steps; the only kind this stand-in keeps. */
    public static final int DATA_TYPE_STEPS = 1;
    /** 24 hours of 15-minute slots. */
    public static final int SLOTS_PER_DAY = 96;

    private final Map<LocalDate, long[]> slotsByDay = new HashMap<>();

    private final IPedometerService.Stub binder = new IPedometerService.Stub() {
        @Override
        public DailyData[] getDailyData(int year, int month, int day, int dataTypeFlag) {
            long value = dataTypeFlag == DATA_TYPE_STEPS ? total(LocalDate.of(year, month, day)) : 0;
            return new DailyData[]{new DailyData(value)};
        }

        @Override
        public long getDailyStep() {
            return total(LocalDate.now());
        }

        @Override
        public long[] getHistoryData() {
            return slots(LocalDate.now());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Sets the day's steps per 15-minute slot from 00:00; slots not given count 0. */
    public synchronized void setSteps(LocalDate day, long... stepsPerSlot) {
        if (stepsPerSlot.length > SLOTS_PER_DAY) {
            throw new IllegalArgumentException("A day has " + SLOTS_PER_DAY + " slots, not " + stepsPerSlot.length);
        }
        slotsByDay.put(day, Arrays.copyOf(stepsPerSlot, SLOTS_PER_DAY));
    }

    /** Adds steps to one slot of the day, as a walk would. */
    public synchronized void addSteps(LocalDate day, int slot, long steps) {
        slotsByDay.computeIfAbsent(day, d -> new long[SLOTS_PER_DAY])[slot] += steps;
    }

    /** Forgets every count. */
    public synchronized void clear() {
        slotsByDay.clear();
    }

    synchronized long total(LocalDate day) {
        long sum = 0;
        for (long steps : slots(day)) {
            sum += steps;
        }
        return sum;
    }

    synchronized long[] slots(LocalDate day) {
        long[] slots = slotsByDay.get(day);
        return slots == null ? new long[SLOTS_PER_DAY] : slots.clone();
    }
}
