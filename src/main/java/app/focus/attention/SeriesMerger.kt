package app.focus.attention

object SeriesMerger {
    /**
     * 找到时间戳列表中被采样时间戳覆盖的起始下标和数量
     */
    fun findSampleRange(timestampData: List<Long>, samples: List<Long>): Pair<Int, Int> {
        if (samples.isEmpty() || timestampData.isEmpty()) {
            return Pair(0, 0)
        }
        var initialTime: Long
        var initialIndex = timestampData.size

        // first stored timestamp that is not older than the first sample
        for ((i, dataTime) in timestampData.withIndex()) {
            if (dataTime >= samples[0]) {
                initialIndex = i
                break
            }
        }

        initialTime = samples.last()
        var replaceCount = 0

        // if it is not all items in the queue are older, then increase the replaceCount
        if (initialIndex < timestampData.size) {
            for (index in initialIndex until timestampData.size) {
                if (timestampData[index] > initialTime)
                    break
                replaceCount++
            }
        }

        return Pair(initialIndex, replaceCount)
    }

    /**
     * 将本地队列替换到列表中，需要和采样时间对齐，保留替换之前的数据，保留替换之后的数据
     *
     * @param originalData        替换原始列表
     * @param mergedData          替换之后源数据
     * @param initialIndex        替换起始点下标
     * @param replaceCount        替换数量
     * @return                    返回组合的新列表，保证数据完整性，起始点到结束点
     */

    private fun <T> mergeSeries(
        originalData: List<T>,
        mergedData: List<T>,
        // the starting index from original data series
        initialIndex: Int,
        // the number to remove from original data series
        replaceCount: Int
    ): List<T> {
        // Returns mergedData itself, not a copy.
        if (originalData.isEmpty()) {
            return mergedData
        }

        val listOfData: MutableList<T> = ArrayList()
        // An index past the end keeps only mergedData; findSampleRange never returns one.
        if (initialIndex <= originalData.size) {
            /* replace the data from original list */
            if (initialIndex > 0) {
                /* copy the data from the begining up to the intialIndex
                 from original data series */
                listOfData.addAll(originalData.subList(0, initialIndex))
            }
            // With the example range (1, 2) the result is [0], then mergedData, then [3000].
            listOfData.addAll(mergedData)
            if (originalData.size > initialIndex + replaceCount) {
                /* copy data from the last index up to the end of
                 * the original series */

                listOfData.addAll(
                    originalData.subList(initialIndex + replaceCount, originalData.size)
                )
            }
        } else {
            listOfData.addAll(mergedData)
        }
        return listOfData
    }

    /**
     * @param                     originalData 替换原始列表
     * @param                     serverValue 替换服务器数据列表
     * @param                     initialIndex    替换起始点下标
     * @param                     replaceCount    替换数量
     */

    fun <T> replaceWithServer(
        originalData: MutableList<T>,
        serverValue: List<T>,
        initialIndex: Int,
        replaceCount: Int
    ) {
        // copied, since the merge may hand back originalData itself
        val mergedData = mergeSeries(serverValue, originalData, initialIndex, replaceCount).toList()
        // Written back as server values before the range, local values, then server values after
        // it.
        originalData.clear()
        originalData.addAll(mergedData)
    }

    /**
     * @param                     originalData 替换原始列表
     * @param                     samples 本地队列
     * @param                     initialIndex    起始点下标
     * @param                     replaceCount    替换数量
     */
    fun <T> replaceWithLocal(
        originalData: MutableList<T>,
        samples: List<T>,
        initialIndex: Int,
        replaceCount: Int
    ) {
        // Samples replace the covered range of originalData; entries before and after it are kept.
        val mergedData = mergeSeries(originalData, samples, initialIndex, replaceCount)
        originalData.clear()
        originalData.addAll(mergedData)
    }
}
