/*
 * Has a single method, so the tests and the example pass it as a lambda.
 */
package app.card.reader;

/** Receives the numbered events listed on {@link MtScraDevice}. */
interface EventListener {
	void onEvent(int event, int arg1, int arg2, Object data);
}
