/*
 * Per-thread record of the current user, set by CurrentThread.init and swapped by
 * changeUserInvoke.
 */
package com.solrifen.emap.mvc;

import com.solrifen.emap.auth.IUser;

/**
 * Emap线程数据
 */
class EmapThreadInfo
{
    IUser currentUser;
}
