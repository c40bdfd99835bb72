/*
 * Kinds of tracker events; stored by their names, so renaming a constant breaks stored events.
 */
package com.dalvavel.tracker;

enum EventType {
    DalvavelInstall
}
