package com.dalvavel.adsdk;

/**
 * Reasons an ad load fails, passed to onLoadRequestError.
 */
public enum DalvavelError {
    // network problems
    NO_INTERNET_CONNECTION,

    // data problems
    SERVER_ANSWER_IS_INCORRECT,
    RECEIVED_DATA_IS_INCORRECT,

    // common problems
    ERROR_CREATING_VISUAL_AD
}
