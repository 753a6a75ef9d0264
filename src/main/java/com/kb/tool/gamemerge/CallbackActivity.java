/*
 * Bridges an install session that needs the user's approval to the system confirmation screen.
 * start launches it from a non-activity context as a new task, carrying the confirm intent.
 * onCreate opens that intent for a result once, and any return from it finishes the activity
 * without reading the result.
 */
package com.kb.tool.gamemerge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 打开系统的安装确认界面, 用户返回后关闭
 * 确认的结果仍由安装会话的状态广播送到 InstallStatusReceiver
 */
public class CallbackActivity extends Activity {

    private static final String EXTRA_SESSION_ID = "session_id";
    private static final String EXTRA_CONFIRM_INTENT = "confirm_intent";
    /**
     * Request code passed with the confirm intent to startActivityForResult.
     */
    private static final int REQUEST_CONFIRM = 1;

    /**
     * @param context       广播接收器的上下文, 不是 Activity, 所以用新的任务启动
     * @param sessionId     安装会话 id
     * @param confirmIntent 系统的安装确认 intent
     */
    public static void start(Context context, int sessionId, Intent confirmIntent) {
        Intent intent = new Intent(context, CallbackActivity.class);
        intent.putExtra(EXTRA_SESSION_ID, sessionId);
        intent.putExtra(EXTRA_CONFIRM_INTENT, confirmIntent);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 重建时确认界面已经打开过
        if (savedInstanceState != null) {
            return;
        }
        Intent confirmIntent = getIntent().getParcelableExtra(EXTRA_CONFIRM_INTENT);
        // Opening the intent for a result, rather than plainly, is what brings control back to
        // onActivityResult when the user leaves the system screen.
        startActivityForResult(confirmIntent, REQUEST_CONFIRM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //用户从确认界面返回
        finish();
    }
}
