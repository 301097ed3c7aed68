# Runs as the placing player, positioned at the placed emerald block.
summon minecraft:interaction ~0.5 ~0.5 ~0.5 {Tags:["bencraft_exchange","bencraft_exchange_interaction"]}
summon minecraft:marker ~0.5 ~0.5 ~0.5 {Tags:["bencraft_exchange_marker","bencraft_exchange_part"]}
scoreboard players operation @e[type=minecraft:marker,tag=bencraft_exchange_marker,distance=..1,limit=1,sort=nearest] bencraft_owner_id = @s bencraft_id
