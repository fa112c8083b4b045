/*
 * Clock and millisecond date arithmetic behind an interface, handed to the member and rights
 * stores.
 */
package com.evdarix.lib.mlkc.dependencies.managers.device;

import java.util.Date;

public interface IDateManager {

    Date getCurrentDate();

    Date getDateFromTimestamp(long timestamp);

    Date addDelta(Date date, long deltaInMillis);
}
