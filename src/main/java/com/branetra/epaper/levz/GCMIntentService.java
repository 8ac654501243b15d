/*
 * Takes all push message handling from BaseGCMIntentService without changes.
 */
package com.branetra.epaper.levz;

import com.obnomex.epaper.BaseGCMIntentService;

public class GCMIntentService extends BaseGCMIntentService {

}
