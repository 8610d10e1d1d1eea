/*
 * Stand-in for the Wireless Messaging API (JSR-120), which no package registry serves:
 * only what the game calls. A message to be sent through a MessageConnection.
 */
package javax.wireless.messaging;

public interface Message {
}
