package cn.telvotec.defines;

/** Whether a bank (financial IC) application was found on the card, and its kind. */
public class FinancialCardInfo {
    public enum CardType { TYPE_DEBIT_CARD, TYPE_CREDIT_CARD, TYPE_SEMI_CREDIT_CARD, TYPE_CASH_CARD }

    private boolean ok;
    private CardType cardType;

    public void reset() {
        ok = false;
        cardType = null;
    }

    public void setIsOK(boolean ok) { this.ok = ok; }
    public void setCardType(CardType type) { cardType = type; }
    public boolean isOK() { return ok; }
    public CardType getCardType() { return cardType; }
}
