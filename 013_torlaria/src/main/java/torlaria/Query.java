/*
 * Mutable command record whose setters return this, so calls can be chained. It tracks whether the
 * command was sent, when, and whether confirmation is expected.
 */
package torlaria;

/**
 * Query - команда
 */
public class Query {
   private String cmd;
   private boolean sended = false;//уже отправили
   private boolean fixed = false;//не ожидаем подтверждения приема от ТМ
   /**
    * Stays 0 until setSendedTime is called.
    */
   private long sendedTime = 0;//время отправки
   
   public Query() { }

   public String getCmd() {
      return cmd;
   }
   
   /**
    * Returns this, e.g. new Query().setCmd(c).setFixed(true).
    */
   public Query setCmd(String cmd) {
      this.cmd = cmd;
      return this;
   }

   public boolean isSended() {
      return sended;
   }

   public Query setSended(boolean sended) {
      this.sended = sended;
      return this;
   }

   public boolean isFixed() {
      return fixed;
   }

   public Query setFixed(boolean fixed) {
      this.fixed = fixed;
      return this;
   }

   public long getSendedTime() {
      return sendedTime;
   }

   public Query setSendedTime(long sendedTime) {
      this.sendedTime = sendedTime;
      return this;
   }
   
   
}
