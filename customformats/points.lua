-- Custom format "Points": the picked points as a Lua table { {x, y, 0xrrggbb}, ... }, and the A/S
-- rectangle as "x1, y1, x2, y2" when it is shown.

local SECTION = "customformats.points"

local function options()
    return configOptString(SECTION, "varname", ""), configOptBoolean(SECTION, "upperHex", false)
end

local format = { name = "Points" }

function format.config()
    local varname, upperHex = options()
    local r = dialogConfig(format.name, {
        { "Variable name", varname },
        { "Upper-case hex", upperHex },
    })
    configSetString(SECTION, "varname", r["Variable name"])
    configSetBoolean(SECTION, "upperHex", r["Upper-case hex"])
end

function format.make(points, rects)
    local varname, upperHex = options()
    local hex = upperHex and "0x%06X" or "0x%06x"
    local items = {}
    for i, p in ipairs(points) do
        items[i] = string.format("{%d, %d, " .. hex .. "}", p.x, p.y, p.color)
    end
    local code = "{ " .. table.concat(items, ", ") .. " }"
    if varname ~= "" then
        code = varname .. " = " .. code
    end
    local rows = { code }
    if rects.AS then
        rows[#rows + 1] = string.format("%d, %d, %d, %d", rects.AS[1], rects.AS[2], rects.AS[3], rects.AS[4])
    end
    return rows
end

return format
