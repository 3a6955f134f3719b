package com.cyvetor.biziaapp

// Shop membership state
enum class ShopState {
    LOADING,
    NO_SHOP,
    PENDING,
    READY,
    ERROR
}
