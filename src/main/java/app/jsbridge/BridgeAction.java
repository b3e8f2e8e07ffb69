/*
 * Turns the semicolon-separated "name" field of a JSON event into BridgeAction objects and applies
 * one kind of them. parseActions classifies each segment by its leading prefix, keeps segments
 * whose kind is not 1, and takes quoted arguments from the text between parentheses; reportTid
 * reads such arguments and saves a "tid" pair through TidStore.
 */
package app.jsbridge;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

import storage.TidStore;

import support.AppContextHolder;

import util.IntEnums;

public final class BridgeAction {

    /**
     * Between 1 and 7; actions returned by parseActions never hold 1.
     */
    public int        kind; // 动作类型
    public String[] args; // 动作参数

    /**
     * 解析 js 事件（分号隔开）
     */
    public static ArrayList parseActions(JSONObject json) {
        // Stays empty when json is null, the name is empty, or no segment matches a kind other
        // than 1.
        ArrayList actions = new ArrayList();
        if (json != null) {
            String names = json.optString("name", "");
            String[] parts = TextUtils.isEmpty(names) ? null : names.split(";");
            for (int i = 0; parts != null && i < parts.length; i++) {
                String part = parts[i];
                // 1 表示 "none"，未匹配到前缀时也按 1 处理
                int kind = 1;
                if (!TextUtils.isEmpty(part)) {
                    int[] kinds = IntEnums.values(7);
                    // The first prefix the segment starts with wins; a segment starting with
                    // "none" ends as kind 1 and is dropped like an unmatched one, and a value
                    // outside 1 to 7 throws in the default branch.
                    for (int candidate : kinds) {
                        String prefix;
                        switch (candidate) {
                            case 1:
                                prefix = "none";
                                break;
                            case 2:
                                prefix = "js://wappay";
                                break;
                            case 3:
                                prefix = "js://update";
                                break;
                            case 4:
                                prefix = "loc:openweb";
                                break;
                            case 5:
                                prefix = "loc:setResult";
                                break;
                            case 6:
                                prefix = "loc:exit";
                                break;
                            case 7:
                                prefix = "js://localWebPay";
                                break;
                            default:
                                throw null;
                        }
                        if (part.startsWith(prefix)) {
                            kind = candidate;
                            break;
                        }
                    }
                }
                if (kind != 1) {
                    String actionText = parts[i];

                    BridgeAction bridgeAction = new BridgeAction();
                    bridgeAction.kind = kind;

                    ArrayList argList = new ArrayList();
                    // Arguments lie between the first char code 40 and the last char code 41; if
                    // either is missing or the last is not after the first, args stays null.
                    int indexOf = actionText.indexOf(40);
                    int lastIndexOf = actionText.lastIndexOf(41);
                    if (indexOf == -1 || lastIndexOf == -1 ||
                            lastIndexOf <= indexOf) {
                        bridgeAction.args = null;
                    } else {
                        for (String arg : actionText.substring(indexOf + 1, lastIndexOf).split("' *, *'", -1)) {
                            argList.add(arg.trim().replaceAll("'", "").replaceAll("\"", ""));
                        }
                        bridgeAction.args = (String[]) argList.toArray(new String[0]);
                    }
                    actions.add(bridgeAction);
                }
            }
        }
        return actions;
    }

    public static void reportTid(BridgeAction bridgeAction) {
        String[] args = bridgeAction.args;
        // Acts only on exactly three arguments with "tid" first and both others non-empty.
        if (args.length == 3 && TextUtils.equals("tid", args[0])) {
            TidStore store = TidStore.getInstance(AppContextHolder.getInstance().context);
            if (!TextUtils.isEmpty(args[1]) && !TextUtils.isEmpty(args[2])) {
                store.save(args[1], args[2]);
            }
        }
    }

}
