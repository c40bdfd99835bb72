/*
 * Send states of a tracker event, stored by name in EventStore.
 */
package com.dalvavel.tracker;

enum SendStatus {
    NotSend,
    Pending,
    SendCorrectly
}
