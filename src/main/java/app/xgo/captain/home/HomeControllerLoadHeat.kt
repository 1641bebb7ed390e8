package app.xgo.captain.home

import app.xgo.captain.net.Api

internal fun HomeController.loadHeatRaw(): Api.Result {
    // Returns the raw result; callers must parse the heat payload themselves.
    return api.get("/captain/heat", 0)
}
