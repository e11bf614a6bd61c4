package com.tencent.android.tpush;

/**
 * Stand-in for Tencent XG's XGPushShowedResult (not served): the code reads none of its members.
 */
public class XGPushShowedResult {
}
