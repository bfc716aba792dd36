package app.intent.rule;

import android.content.ComponentName;
import android.content.Intent;
import android.text.TextUtils;

import app.core.EngineWidgetRoot;

import java.util.ArrayList;

/**
 * 跳转配置规则链
 */
public class RuleChain {

    /**
     * One static list is shared by all chains. Rules run in insertion order, and each sees changes
     * made by earlier ones.
     */
    private static ArrayList<IntentRule> rules;

    static {
        rules = new ArrayList<>();
        rules.add(new MmsIntentRule());
        rules.add(new OverseaPackageRule());
        rules.add(new DialerRule());
    }

    /**
     * 判断ActionField是否合法
     * 当包名和组件名存在的时候，Intent会遵循显示跳转的规则，所以这里必须同时存在才有效
     */
    private boolean isInvalid(TaskIntent taskIntent) {
        if (taskIntent == null) return true;
        // Both names are required; otherwise no component is set and the intent stays implicit.
        if (TextUtils.isEmpty(taskIntent.packageName) || TextUtils.isEmpty(taskIntent.className)) {
            return true;
        }
        return false;
    }

    /**
     * 将各项Action规则进行链式调用
     */
    public void applyRules(Intent intent, EngineWidgetRoot widget, TaskIntent taskIntent) {
        // if intent is null, there is no need for apply rule
        if (intent == null) return;
        if (widget == null) return;
        // check if invalid, if true, there is no need for apply rule
        if (isInvalid(taskIntent)) return;
        // Set before the rules so their matches checks see an explicit component.
        intent.setComponent(new ComponentName(taskIntent.packageName, taskIntent.className));
        for (IntentRule rule : rules) {
            // Every matching rule applies; a match does not stop the loop.
            if (rule.matches(intent, widget, taskIntent)) {
                rule.apply(intent, widget, taskIntent);
            }
        }
    }

}
