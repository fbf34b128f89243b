/*
 * Holds one CardReader; each createSession call wraps it in a new EidSmartCard inside a new
 * EidCardApi2, or returns null without a reader.
 */
package cn.telvotec.card;

import cn.telvotec.card.impl.EidSmartCard;
import cn.telvotec.reader.CardReader;

public final class ReaderSessionFactory {

	public ReaderSessionFactory(CardReader rd) {
		this.reader = rd;
	}

	public final EidCardApi2 createSession() {
		if (null == reader)
			return null;

		EidSmartCard eSmartCard = new EidSmartCard(reader);

		return new EidCardApi2(eSmartCard);
	}

	private CardReader reader = null;
}
