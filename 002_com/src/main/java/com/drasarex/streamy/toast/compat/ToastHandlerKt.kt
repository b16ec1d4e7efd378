package com.drasarex.streamy.toast.compat
