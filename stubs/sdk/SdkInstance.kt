// Stand-in for the host SDK's instance (not part of this library): one configured SDK instance with
// its id, logger, task manager and the cards server URL setting.
package sdk

import logger.Logger
import task.TaskManager

class InstanceMeta(val instanceId: String)

class SdkInstance(instanceId: String, val cardsServerUrl: String) {

    val instanceMeta = InstanceMeta(instanceId)

    val logger = Logger("Sdk_$instanceId")

    val taskManager = TaskManager(logger)
}
