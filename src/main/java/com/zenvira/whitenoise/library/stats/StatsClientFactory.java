/*
 * Implements x_2 by passing each chain given to a straight to StatsClient.interceptWithUserAgent
 * and returning its E_2.
 */
package com.zenvira.whitenoise.library.stats;

import a5.E_2;
import a5.x_2;

public final class StatsClientFactory implements x_2 {

    @Override
    public final E_2 a(x_2.a_2 chain) {
        return StatsClient.interceptWithUserAgent(chain);
    }

}
