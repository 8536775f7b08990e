/*
 * Add-charger request body, serialized by Gson as a JSON array of items.
 */
package com.quanetro.serialtool.models

class PostAddCharger : ArrayList<PostAddChargerItem>()
