/*
 * A status listener that also gets reader service messages, each one labelled with a message
 * category.
 */
package com.telrelia.drivers.readers;

public interface ReaderServiceStatusListener extends ReaderStatusListener {
	void reportServiceMessage(Reader reader, String msgcat, String msg);
}
