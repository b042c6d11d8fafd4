/* Stand-in for Fetch2's DownloadBlock (see com/tonyodev/fetch2/Fetch.kt): the stand-in downloads
   each file as one block and reports no blocks. */
package com.tonyodev.fetch2core

interface DownloadBlock
