package com.tencent.android.tpush;

/**
 * Stand-in for Tencent XG's XGPushClickedResult (not served): the code reads none of its members.
 */
public class XGPushClickedResult {
}
