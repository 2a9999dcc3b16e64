/*
 * Marks one property change awaiting confirmation, with its start time in milliseconds.
 */
package com.zenmetix.iris.model;

class UpdatingProperty {
    boolean isUpdating;
    long    started;
}
