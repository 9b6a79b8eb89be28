/*
 * Stand-in for the cron host's schedule bean, which hands it to each cron job it runs; this
 * project reads nothing from it.
 */
package com.soso.common.cron.schedule;

public class ScheduleBean {
}
