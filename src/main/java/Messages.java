/**
 * The three pages of the purchase screen (StartScreen). fallbackMessages is used when no /c
 * resource gave an account and code.
 */
public final class Messages {
   public static final String[] defaultMessages = {
      "试玩到此结束。继续游戏需要购买正式版，按确定键继续。",
      "购买正式版将通过您的账户发送一次付费请求，费用以实际扣费为准。",
      "按确定键确认购买。购买成功后不再提示。"
   };
   public static final String[] fallbackMessages = {
      "试玩到此结束。继续游戏需要购买正式版，按确定键继续。",
      "购买正式版需要发送一次付费请求。",
      "按确定键确认购买。购买成功后不再提示。"
   };
}
