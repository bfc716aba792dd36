package app.intent.rule;

import android.content.Intent;

import app.core.EngineWidgetRoot;

/**
 * Intent跳转规则
 */
public interface IntentRule {

    /**
     * 判断是否遵循跳转规则
     */
    boolean matches(Intent intent, EngineWidgetRoot widget, TaskIntent taskIntent);

    /**
     * 执行跳转规则
     */
    void apply(Intent intent, EngineWidgetRoot widget, TaskIntent taskIntent);

}
