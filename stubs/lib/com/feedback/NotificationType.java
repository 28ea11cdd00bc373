/* Stand-in for the Umeng feedback SDK's NotificationType: how a new reply is announced. */
package com.feedback;

public enum NotificationType {
	AlertDialog
}
