// Stand-in for the host SDK's task (not part of this library): a named body for the task manager.
package task

/**
 * [serial] asks for the serial lane; every caller asks for it, and the stand-in's manager has only
 * that lane.
 */
class SdkTask(val name: String, serial: Boolean, val body: Runnable)
