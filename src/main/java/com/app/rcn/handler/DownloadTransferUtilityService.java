/*
 * Declares an empty class with no fields or methods.
 */
package com.app.rcn.handler;

public class DownloadTransferUtilityService {
}
