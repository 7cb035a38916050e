/*
 * Outcome callback: onSuccess with a result and two longs, or onError.
 */
package com.belnedex.content.logic.logic;

public interface IUMLogicListener {
    void onSuccess(Object result, long from, long to);

    void onError(String msg);
}
