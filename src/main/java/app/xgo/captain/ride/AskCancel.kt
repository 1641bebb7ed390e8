package app.xgo.captain.ride

import app.xgo.captain.net.Api

/**
 * Captain cancels an assigned ride. Returns the raw result so the caller
 * branches on `result.ok` / `result.data`.
 */
suspend fun askCancel(controller: RideController, id: Long): Api.Result = controller.api.post("/captain/ride/$id/cancel")
