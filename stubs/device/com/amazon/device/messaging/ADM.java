// Stand-in for Amazon Device Messaging (com.amazon.device.messaging), compile-only: the entry class
// whose presence marks a Kindle device (the app only looks the class up by name).
package com.amazon.device.messaging;

/**
 * Empty, unlike the real ADM.
 */
public class ADM {
}
