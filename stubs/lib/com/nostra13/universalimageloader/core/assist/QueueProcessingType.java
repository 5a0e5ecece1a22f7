/*
 * Stand-in for Universal Image Loader 1.7's QueueProcessingType, written for this project from the
 * app's callers: the order in which queued image loads run.
 */
package com.nostra13.universalimageloader.core.assist;

public enum QueueProcessingType {
	/** first queued, first loaded (the default) */
	FIFO,
	/** last queued, first loaded */
	LIFO
}
